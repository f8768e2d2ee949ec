package com.belvaFen.Weist;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belvaFen.Weist";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 265;
  public static final String VERSION_NAME = "220.235";
}
