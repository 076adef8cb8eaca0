/*
 * A Dagger Factory for SoftwareTaximeterTargetDataDao: get() resolves the database through its
 * provider and then asks the module for that database's DAO. The static helper lets code call the
 * same logic directly with an explicit module and database.
 */
package android.taxi.di;

import android.taxi.db.AndroidTaxiDatabase;
import android.taxi.db.dao.SoftwareTaximeterTargetDataDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideSoftwareTaximeterTargetDataDaoFactory implements Factory<SoftwareTaximeterTargetDataDao> {
  private final DatabaseModule module;

  private final Provider<AndroidTaxiDatabase> databaseProvider;

  public DatabaseModule_ProvideSoftwareTaximeterTargetDataDaoFactory(DatabaseModule module,
      Provider<AndroidTaxiDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SoftwareTaximeterTargetDataDao get() {
    // The database is resolved on every call through databaseProvider. Whether the same instance
    // comes back depends on that provider's scoping, not on this class.
    return provideSoftwareTaximeterTargetDataDao(module, databaseProvider.get());
  }

  public static DatabaseModule_ProvideSoftwareTaximeterTargetDataDaoFactory create(
      DatabaseModule module, Provider<AndroidTaxiDatabase> databaseProvider) {
    return new DatabaseModule_ProvideSoftwareTaximeterTargetDataDaoFactory(module, databaseProvider);
  }

  public static SoftwareTaximeterTargetDataDao provideSoftwareTaximeterTargetDataDao(
      DatabaseModule instance, AndroidTaxiDatabase androidTaxiDatabase) {
    // This throws a NullPointerException if the module returns a null DAO, so the failure shows
    // here instead of at the point of use.
    return Preconditions.checkNotNullFromProvides(instance.provideSoftwareTaximeterTargetDataDao(androidTaxiDatabase));
  }
}
