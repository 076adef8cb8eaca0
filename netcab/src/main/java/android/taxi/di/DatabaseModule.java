/*
 * A Hilt module in the singleton component that builds one Room database and hands out both DAOs
 * from that single instance.
 */
package android.taxi.di;

import android.content.Context;
import android.taxi.db.AndroidTaxiDatabase;
import android.taxi.db.dao.SoftwareTaximeterTargetDataDao;
import android.taxi.db.dao.TariffDataDao;

import androidx.room.Room;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.qualifiers.ApplicationContext;
import dagger.hilt.components.SingletonComponent;

import javax.inject.Singleton;

@Module
@InstallIn(SingletonComponent.class)
public class DatabaseModule {

    @Singleton
    @Provides
    AndroidTaxiDatabase provideAndroidTaxiDatabase(@ApplicationContext Context context) {
        // If the schema version changes and no migration is given, fallbackToDestructiveMigration
        // lets Room drop and recreate the tables. Stored taximeter and tariff rows are then lost
        // instead of the app crashing.
        return Room.databaseBuilder(
                context,
                AndroidTaxiDatabase.class,
                "android_taxi_database"
        ).fallbackToDestructiveMigration().build();
    }

    @Singleton
    @Provides
    SoftwareTaximeterTargetDataDao provideSoftwareTaximeterTargetDataDao(AndroidTaxiDatabase androidTaxiDatabase) {
        // Each DAO depends on the @Singleton database, so both work against the same Room
        // instance.
        return androidTaxiDatabase.softwareTaximeterTargetDataDao();
    }

    @Singleton
    @Provides
    TariffDataDao provideTariffDataDao(AndroidTaxiDatabase androidTaxiDatabase) {
        return androidTaxiDatabase.tariffDataDao();
    }

}
