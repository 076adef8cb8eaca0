/*
 * Declares the hook through which a DrivingMultipleCustomersFragment receives its injected
 * members.
 */
package android.taxi.uifragments;

public interface DrivingMultipleCustomersFragment_GeneratedInjector {
  void injectDrivingMultipleCustomersFragment(DrivingMultipleCustomersFragment drivingMultipleCustomersFragment);
}
