package com.raldeto.ponds.skinadvisorlive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raldeto.ponds.skinadvisorlive";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 1417;
  public static final String VERSION_NAME = "1.4.17";

  public static final boolean ENABLE_EASTER_EGG = false;
}
