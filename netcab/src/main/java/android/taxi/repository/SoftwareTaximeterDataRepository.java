/*
 * Wraps the taximeter target-data DAO so that a read, an insert and a full wipe each run on the
 * RxJava io scheduler as fire-and-forget operations. Read results reach the caller only through
 * OnSoftwareTaximeterDataReceived. Errors from all three operations are logged when a logger was
 * supplied.
 */
package android.taxi.repository;

import android.taxi.db.dao.SoftwareTaximeterTargetDataDao;
import android.taxi.db.entity.SoftwareTaximeterTargetData;
import android.taxi.softwaretaximeter.OnSoftwareTaximeterDataReceived;

import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.slf4j.Logger;

public class SoftwareTaximeterDataRepository {
    private final SoftwareTaximeterTargetDataDao dao;
    private final Logger logger;

    public SoftwareTaximeterDataRepository(SoftwareTaximeterTargetDataDao softwareTaximeterTargetDataDao, Logger logger) {
        this.dao = softwareTaximeterTargetDataDao;
        this.logger = logger;
    }

    /**
     * No observeOn is applied, so the callback runs on an io thread, not the caller's thread. Any
     * failure from the DAO reaches the callback as null, so callers must handle a null result.
     */
    public void getDataForTarget(int idTarget, OnSoftwareTaximeterDataReceived onSoftwareTaximeterDataReceived) {
        dao.getSoftwareTaximeterTargetData(idTarget).
                subscribeOn(Schedulers.io()).
                subscribe(new SingleObserver<SoftwareTaximeterTargetData>() {
                    // The Disposable is not kept, so the query cannot be cancelled and runs to
                    // completion even if the caller has gone away.
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(SoftwareTaximeterTargetData softwareTaximeterTargetData) {
                        onSoftwareTaximeterDataReceived.onDataForTarget(softwareTaximeterTargetData);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The logger may be null, so every logging call in this class is guarded.
                        if (logger != null) {
                            logger.error(e.toString());
                        }
                        onSoftwareTaximeterDataReceived.onDataForTarget(null);
                    }
                });
    }

    public void insertData(SoftwareTaximeterTargetData data) {
        // Insert failures are only logged; the caller gets no signal of either success or failure.
        dao.insert(data).subscribeOn(Schedulers.io()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                if (logger != null) {
                    logger.error("Failed saving data to database", e);
                }
            }
        });
    }

    public void deleteAllData() {
        // Like insertData, this returns at once, and the wipe finishes later on an io thread.
        dao.deleteAll().subscribeOn(Schedulers.io()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onComplete() {
                if (logger != null) {
                    logger.debug("Successfully deleted all software taximeter data");
                }
            }

            @Override
            public void onError(Throwable e) {
                if (logger != null) {
                    logger.error("Failed deleting all software taximeter data", e);
                }            }
        });
    }
}
