package com.renranor.datalock_bt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.renranor.datalock_bt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "datalock";
  public static final int VERSION_CODE = 80;
  public static final String VERSION_NAME = "21.15";
}
