package com.epson.mobilephone.common.bluetoothcore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.epson.mobilephone.common.bluetoothcore";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final boolean ISDEBUG = false;
}
