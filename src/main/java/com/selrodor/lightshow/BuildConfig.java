package com.selrodor.lightshow;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.selrodor.concertlights";
  public static final String FLAVOR = "concertLights";
  public static final int VERSION_CODE = 187;
  public static final String VERSION_NAME = "3.15.8";
  public static final String API_KEY = "";
}
