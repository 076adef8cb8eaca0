/*
 * Declares the single hook through which a DrivingFragment receives its injected members.
 */
package android.taxi.uifragments;

public interface DrivingFragment_GeneratedInjector {
  void injectDrivingFragment(DrivingFragment drivingFragment);
}
