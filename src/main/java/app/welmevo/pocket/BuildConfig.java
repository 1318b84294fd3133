package app.welmevo.pocket;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.welmevo.pocket";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 182;
  public static final String VERSION_NAME = "0.101.0";
  public static final String SERVER_URL = "https://pocket-server.example";
}
