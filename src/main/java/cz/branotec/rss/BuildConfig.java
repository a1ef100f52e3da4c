package cz.branotec.rss;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cz.branotec.rss.sample";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sample";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.2";
  public static final String DEFAULT_URL = "https://www.feed-site.example/?feed=rss2";
}
