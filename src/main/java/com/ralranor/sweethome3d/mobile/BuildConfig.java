package com.ralranor.sweethome3d.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralranor.sweethome3d.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.6.2";
  public static final int VERSION_CODE = 706098;
}
