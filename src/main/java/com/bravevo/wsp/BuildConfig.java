package com.bravevo.wsp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravevo.wsp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.6.7";
  public static final int VERSION_CODE = 179;
}
