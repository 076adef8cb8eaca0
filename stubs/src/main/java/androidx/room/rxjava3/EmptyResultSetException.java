/*
 * Stand-in for androidx.room:room-rxjava3's exception for a Single query that found no row.
 */
package androidx.room.rxjava3;

public class EmptyResultSetException extends RuntimeException {

    public EmptyResultSetException(String message) {
        super(message);
    }
}
