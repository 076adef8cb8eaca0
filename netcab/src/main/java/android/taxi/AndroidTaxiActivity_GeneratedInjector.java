/*
 * Declares the method through which ActivityC injects an AndroidTaxiActivity.
 */
package android.taxi;

public interface AndroidTaxiActivity_GeneratedInjector {
  void injectAndroidTaxiActivity(AndroidTaxiActivity androidTaxiActivity);
}
