package barometer.ffz.com.barometer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ffz.com.barometerprofree";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "5.4";
}
