/*
 * Stand-in for androidx.room:room-rxjava3 (Room's RxJava 3 bridge), which is not served here:
 * the member that the Room processor's code for a DAO returning Single calls.
 */
package androidx.room.rxjava3;

import io.reactivex.rxjava3.core.Single;

import java.util.concurrent.Callable;

public class RxRoom {

    /**
     * A Single that runs the query when subscribed; a query without a row fails with the
     * EmptyResultSetException it throws.
     */
    public static <T> Single<T> createSingle(final Callable<? extends T> callable) {
        return Single.fromCallable(callable);
    }
}
