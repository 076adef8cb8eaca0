/*
 * Fills the database field of a NetCabService from a Provider of AndroidTaxiDatabase, so the
 * service receives its database by field injection instead of building it.
 */
package android.taxi.service;

import android.taxi.db.AndroidTaxiDatabase;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NetCabService_MembersInjector implements MembersInjector<NetCabService> {
  private final Provider<AndroidTaxiDatabase> databaseProvider;

  public NetCabService_MembersInjector(Provider<AndroidTaxiDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  public static MembersInjector<NetCabService> create(
      Provider<AndroidTaxiDatabase> databaseProvider) {
    return new NetCabService_MembersInjector(databaseProvider);
  }

  @Override
  public void injectMembers(NetCabService instance) {
    // The provider is queried on each injection, so whether services share one database depends on
    // the scope of the binding.
    injectDatabase(instance, databaseProvider.get());
  }

  // The annotation names the target field. injectDatabase writes that field directly, so
  // NetCabService.database must not be private.
  @InjectedFieldSignature("android.taxi.service.NetCabService.database")
  public static void injectDatabase(NetCabService instance, AndroidTaxiDatabase database) {
    instance.database = database;
  }
}
