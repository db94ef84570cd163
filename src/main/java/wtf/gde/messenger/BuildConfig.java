package wtf.gde.messenger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "wtf.gde.messenger";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.4.19";
  public static final int VERSION_CODE = 42;
  public static final boolean SECURE_SCREEN = false;
}
