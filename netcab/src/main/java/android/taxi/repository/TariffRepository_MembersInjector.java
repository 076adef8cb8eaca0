/*
 * Sets the tariffDataDao field of a TariffRepository from a Provider, so the repository receives
 * its DAO by field injection rather than through its constructor.
 */
package android.taxi.repository;

import android.taxi.db.dao.TariffDataDao;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unused")
public final class TariffRepository_MembersInjector implements MembersInjector<TariffRepository> {
  private final Provider<TariffDataDao> tariffDataDaoProvider;

  public TariffRepository_MembersInjector(Provider<TariffDataDao> tariffDataDaoProvider) {
    this.tariffDataDaoProvider = tariffDataDaoProvider;
  }

  public static MembersInjector<TariffRepository> create(
      Provider<TariffDataDao> tariffDataDaoProvider) {
    return new TariffRepository_MembersInjector(tariffDataDaoProvider);
  }

  @Override
  public void injectMembers(TariffRepository instance) {
    // The provider is queried on every call, so whether instances share a DAO depends on the scope
    // of that binding.
    injectTariffDataDao(instance, tariffDataDaoProvider.get());
  }

  /**
   * Writes the field directly, so TariffRepository.tariffDataDao must not be private.
   */
  public static void injectTariffDataDao(TariffRepository instance,
      TariffDataDao tariffDataDao) {
    instance.tariffDataDao = tariffDataDao;
  }
}
