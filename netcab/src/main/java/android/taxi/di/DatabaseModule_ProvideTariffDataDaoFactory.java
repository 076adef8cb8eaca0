/*
 * A Dagger Factory for TariffDataDao with the same shape as the other DAO factory: it resolves the
 * database, then delegates to the module's tariffDataDao provider method.
 */
package android.taxi.di;

import android.taxi.db.AndroidTaxiDatabase;
import android.taxi.db.dao.TariffDataDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideTariffDataDaoFactory implements Factory<TariffDataDao> {
  private final DatabaseModule module;

  private final Provider<AndroidTaxiDatabase> databaseProvider;

  public DatabaseModule_ProvideTariffDataDaoFactory(DatabaseModule module,
      Provider<AndroidTaxiDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public TariffDataDao get() {
    // The database is requested from its provider first, so resolving it, and building it if
    // needed, happens before the DAO lookup.
    return provideTariffDataDao(module, databaseProvider.get());
  }

  public static DatabaseModule_ProvideTariffDataDaoFactory create(DatabaseModule module,
      Provider<AndroidTaxiDatabase> databaseProvider) {
    return new DatabaseModule_ProvideTariffDataDaoFactory(module, databaseProvider);
  }

  public static TariffDataDao provideTariffDataDao(DatabaseModule instance,
      AndroidTaxiDatabase androidTaxiDatabase) {
    // A null DAO from the module ends in a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.provideTariffDataDao(androidTaxiDatabase));
  }
}
