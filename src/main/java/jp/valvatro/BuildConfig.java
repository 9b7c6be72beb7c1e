package jp.valvatro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.valvatro";
  public static final String BUILD_TYPE = "live";
  public static final String VERSION_NAME = "2.0.6";
  public static final int VERSION_CODE = 8;
}
