/*
 * Supplies a DrivingFragment with its SoftwareTaximeterTargetDataDao. create wraps a provider, and
 * each injectMembers call asks that provider for a DAO and writes it into the fragment's field.
 * The static inject method can also set that field directly from a DAO the caller passes in.
 */
package android.taxi.uifragments;

import android.taxi.db.dao.SoftwareTaximeterTargetDataDao;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DrivingFragment_MembersInjector implements MembersInjector<DrivingFragment> {
  private final Provider<SoftwareTaximeterTargetDataDao> softwareTaximeterTargetDataDaoProvider;

  public DrivingFragment_MembersInjector(
      Provider<SoftwareTaximeterTargetDataDao> softwareTaximeterTargetDataDaoProvider) {
    this.softwareTaximeterTargetDataDaoProvider = softwareTaximeterTargetDataDaoProvider;
  }

  public static MembersInjector<DrivingFragment> create(
      Provider<SoftwareTaximeterTargetDataDao> softwareTaximeterTargetDataDaoProvider) {
    return new DrivingFragment_MembersInjector(softwareTaximeterTargetDataDaoProvider);
  }

  @Override
  public void injectMembers(DrivingFragment instance) {
    injectSoftwareTaximeterTargetDataDao(instance, softwareTaximeterTargetDataDaoProvider.get());
  }

  public static void injectSoftwareTaximeterTargetDataDao(DrivingFragment instance,
      SoftwareTaximeterTargetDataDao softwareTaximeterTargetDataDao) {
    // Assigns the field directly, so DrivingFragment must keep softwareTaximeterTargetDataDao
    // non-private.
    instance.softwareTaximeterTargetDataDao = softwareTaximeterTargetDataDao;
  }
}
