package com.garteto.garteto_mobile;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.garteto.garteto_mobile";
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 2010;
  public static final boolean DEBUG = false;
  public static final String GARTETO_XIAOMI_PUSH_APP_ID = "";
  public static final String GARTETO_XIAOMI_PUSH_APP_KEY = "";
}
