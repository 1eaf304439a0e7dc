package ru.telrolio.rosttech;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.telrolio.rosttech";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.13.17";
  public static final int VERSION_CODE = 20241014;
}
