/*
 * Room DAO for the tariff table. Every call is wrapped in an RxJava Completable or Single that
 * does its database work on subscription.
 */
package android.taxi.db.dao;

import android.taxi.db.entity.TariffData;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

@Dao
public interface TariffDataDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insert(TariffData tariffData);

    /**
     * REPLACE lets a downloaded list be re-inserted whole: tariffs already stored under the same
     * key are overwritten rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertAll(List<TariffData> data);

    @Query("DELETE FROM tariff")
    Completable deleteAllTariffs();

    @Query("SELECT * FROM tariff")
    Single<List<TariffData>> getAll();

    @Query("SELECT * FROM tariff")
    Single<List<TariffData>> getAllTariffs();

    /**
     * Takes the first row with is_default = 1. If no row has that flag, the Single fails instead
     * of emitting.
     */
    @Query("SELECT * FROM tariff WHERE is_default = 1 LIMIT 1")
    Single<TariffData> getDefaultTariff();

    @Query("SELECT * FROM tariff WHERE id_tariff = :id LIMIT 1")
    Single<TariffData> getTariffById(int id);
}
