package fr.talrira.apps;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fr.talrira.apps.id81";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "carcassonne";
  public static final int VERSION_CODE = 202002193;
  public static final String VERSION_NAME = "8.0-202002193";
}
