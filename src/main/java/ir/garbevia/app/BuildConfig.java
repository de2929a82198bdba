package ir.garbevia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.2.0";
  public static final int VERSION_CODE = 4;
  public static final String APPLICATION_ID = "ir.garbevia.app";
  public static final String BUILD_TYPE = "release";
}
