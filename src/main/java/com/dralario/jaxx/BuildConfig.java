package com.dralario.jaxx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dralario.jaxx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appstore";
  public static final int VERSION_CODE = 238;
  public static final String VERSION_NAME = "1.3.18";
}
