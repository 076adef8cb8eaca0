/*
 * Room database with two tables, tariffs and software-taximeter targets, at schema version 1. Room
 * generates the implementation, and the two DAO getters below give the only access to those
 * tables.
 */
package android.taxi.db;

import android.taxi.db.dao.SoftwareTaximeterTargetDataDao;
import android.taxi.db.dao.TariffDataDao;
import android.taxi.db.entity.SoftwareTaximeterTargetData;
import android.taxi.db.entity.TariffData;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {TariffData.class, SoftwareTaximeterTargetData.class}, version = 1, exportSchema = false)
public abstract class AndroidTaxiDatabase extends RoomDatabase {

    public abstract SoftwareTaximeterTargetDataDao softwareTaximeterTargetDataDao();

    public abstract TariffDataDao tariffDataDao();
}
