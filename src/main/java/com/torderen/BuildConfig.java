package com.torderen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.acmeApp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "acmeApp";
  public static final int VERSION_CODE = 1634350735;
  public static final String VERSION_NAME = "2.9.0";
}
