package com.welrorel.app;

/**
 * Constantes injectées au build.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.welrorel.welrorel";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.9.2";
}
