package com.tornerex.task;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tornerex.learnflow";
  public static final String BUILD_TYPE = "release";
  public static final String LOCAL_EMULATOR_HOST = "";
  public static final String API_BASE = "https://tasks-api.example";
  public static final String PRIVACY_URL = "https://study-site.example/tasks/privacy";
  public static final String PLAY_PRODUCTS = "";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "2.4.0";
}
