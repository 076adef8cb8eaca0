/*
 * Injects a SoftwareTaximeterTargetDataDao into a DrivingMultipleCustomersFragment. create stores
 * a provider, and each injectMembers call takes a DAO from that provider and assigns it to the
 * fragment's field through the static inject method. The fragment wraps that DAO in its taximeter
 * repository when it builds its view.
 */
package android.taxi.uifragments;

import android.taxi.db.dao.SoftwareTaximeterTargetDataDao;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DrivingMultipleCustomersFragment_MembersInjector implements MembersInjector<DrivingMultipleCustomersFragment> {
  private final Provider<SoftwareTaximeterTargetDataDao> softwareTaximeterTargetDataDaoProvider;

  public DrivingMultipleCustomersFragment_MembersInjector(
      Provider<SoftwareTaximeterTargetDataDao> softwareTaximeterTargetDataDaoProvider) {
    this.softwareTaximeterTargetDataDaoProvider = softwareTaximeterTargetDataDaoProvider;
  }

  public static MembersInjector<DrivingMultipleCustomersFragment> create(
      Provider<SoftwareTaximeterTargetDataDao> softwareTaximeterTargetDataDaoProvider) {
    return new DrivingMultipleCustomersFragment_MembersInjector(softwareTaximeterTargetDataDaoProvider);
  }

  @Override
  public void injectMembers(DrivingMultipleCustomersFragment instance) {
    injectSoftwareTaximeterTargetDataDao(instance, softwareTaximeterTargetDataDaoProvider.get());
  }

  public static void injectSoftwareTaximeterTargetDataDao(
      DrivingMultipleCustomersFragment instance,
      SoftwareTaximeterTargetDataDao softwareTaximeterTargetDataDao) {
    // Assigns the field directly, so the fragment must keep it non-private; injection has to
    // happen before onCreateView reads it.
    instance.softwareTaximeterTargetDataDao = softwareTaximeterTargetDataDao;
  }
}
