/*
 * Fills the activity's database field from a provider. injectMembers takes one instance from
 * databaseProvider on each call and passes it to the static injectDatabase, which writes the
 * field.
 */
package android.taxi;

import android.taxi.db.AndroidTaxiDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AndroidTaxiActivity_MembersInjector implements MembersInjector<AndroidTaxiActivity> {
  private final Provider<AndroidTaxiDatabase> databaseProvider;

  public AndroidTaxiActivity_MembersInjector(Provider<AndroidTaxiDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  public static MembersInjector<AndroidTaxiActivity> create(
      Provider<AndroidTaxiDatabase> databaseProvider) {
    return new AndroidTaxiActivity_MembersInjector(databaseProvider);
  }

  @Override
  public void injectMembers(AndroidTaxiActivity instance) {
    injectDatabase(instance, databaseProvider.get());
  }

  public static void injectDatabase(AndroidTaxiActivity instance, AndroidTaxiDatabase database) {
    // This is a direct field write, so the activity's database field must not be private and must
    // be visible from this package.
    instance.database = database;
  }
}
