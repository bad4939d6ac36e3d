package com.peldatro.code;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.peldatro.code";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 142;
  public static final String VERSION_NAME = "1.4.2";
  public static final String EnvConfig = "release";
  public static final int CHANNEL_ID = 14;
  public static final String LIFE_URL = "https://life-api.example/v3/";
  public static final String VERTU_APP_ID = "YOUR_APP_ID";
}
