package android.taxi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galdavex.pinktaxibeogradtg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PinkBeograd";
  public static final int VERSION_CODE = 670;
  public static final String VERSION_NAME = "1.3.670";
}
