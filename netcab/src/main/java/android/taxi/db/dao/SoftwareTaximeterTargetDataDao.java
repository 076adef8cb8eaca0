/*
 * Room DAO for software-taximeter target rows. It returns RxJava types, so each query or write
 * runs only when subscribed.
 */
package android.taxi.db.dao;

import android.taxi.db.entity.SoftwareTaximeterTargetData;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

@Dao
public interface SoftwareTaximeterTargetDataDao {

    /**
     * When no row matches the target id, Room makes this Single fail with an error instead of
     * emitting null.
     */
    @Query("SELECT * FROM software_taximeter_target_data WHERE targetId = :idTarget LIMIT 1")
    Single<SoftwareTaximeterTargetData> getSoftwareTaximeterTargetData(int idTarget);

    /**
     * A row that clashes on the primary key replaces the stored one instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insert(SoftwareTaximeterTargetData data);

    @Query("DELETE FROM software_taximeter_target_data")
    Completable deleteAll();
}
