package be.meldavo.app;

public final class BuildConfig {
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.0-beta1.3-test-candidate";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String PUSH_BACKEND_URL = "";
  public static final Boolean FIREBASE_CONFIGURED = false;
  public static final int VERSION_CODE = 5;
  public static final String APPLICATION_ID = "be.meldavo.app";
}
