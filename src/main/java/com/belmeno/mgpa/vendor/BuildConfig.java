package com.belmeno.mgpa.vendor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.belmeno.mgpa.vendor";
  /** @deprecated Use LIBRARY_PACKAGE_NAME instead. */
  @Deprecated
  public static final String APPLICATION_ID = "com.belmeno.mgpa.vendor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "common";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.1.7";
  // Fields from product flavor: common
  public static final boolean COMMON = true;
  public static final boolean FULL_INTERNATIONAL = false;
  public static final boolean INTERNATIONAL = false;
}
