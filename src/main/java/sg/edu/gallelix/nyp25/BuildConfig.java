package sg.edu.gallelix.nyp25;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sg.edu.gallelix.nyp25";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 102002;
  public static final String VERSION_NAME = "1.2.0";
}
