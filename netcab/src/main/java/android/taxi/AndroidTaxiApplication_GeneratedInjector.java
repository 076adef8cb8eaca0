/*
 * Declares the method through which SingletonC injects the application.
 */
package android.taxi;

public interface AndroidTaxiApplication_GeneratedInjector {
  void injectAndroidTaxiApplication(AndroidTaxiApplication androidTaxiApplication);
}
