package cn.welbevo.gridemi;

/**
 * Build identity consumed by the application at runtime.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "cn.welbevo.gridemi";
  public static final String FLAVOR = "website";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.1";
  public static final boolean DEBUG = false;

  public static final String PLAY_BILLING_PUBLIC_KEY = "YOUR_PLAY_BILLING_PUBLIC_KEY";
  public static final boolean FAMILIES_ADS_ENABLED = true;

  public static final boolean DIRECT_APK = true;
}
