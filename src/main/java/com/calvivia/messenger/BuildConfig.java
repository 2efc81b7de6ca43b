package com.calvivia.messenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvivia.azercellmessenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "azercell";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "0.0.67";
}
