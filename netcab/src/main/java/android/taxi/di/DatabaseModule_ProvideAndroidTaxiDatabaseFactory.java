/*
 * A Dagger Factory for the database binding: get() takes a Context from its provider and passes it
 * to the module's @Provides method, and a null result fails fast.
 */
package android.taxi.di;

import android.content.Context;
import android.taxi.db.AndroidTaxiDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideAndroidTaxiDatabaseFactory implements Factory<AndroidTaxiDatabase> {
  private final DatabaseModule module;

  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideAndroidTaxiDatabaseFactory(DatabaseModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidTaxiDatabase get() {
    // No caching happens here. Each get() call reaches the module method, and that method builds a
    // database.
    return provideAndroidTaxiDatabase(module, contextProvider.get());
  }

  public static DatabaseModule_ProvideAndroidTaxiDatabaseFactory create(DatabaseModule module,
      Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideAndroidTaxiDatabaseFactory(module, contextProvider);
  }

  public static AndroidTaxiDatabase provideAndroidTaxiDatabase(DatabaseModule instance,
      Context context) {
    // checkNotNullFromProvides throws a NullPointerException if the @Provides method returned
    // null, so no null database reaches injection sites.
    return Preconditions.checkNotNullFromProvides(instance.provideAndroidTaxiDatabase(context));
  }
}
