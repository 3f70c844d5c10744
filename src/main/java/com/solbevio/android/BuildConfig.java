package com.solbevio.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solbevio.weblinkmobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "@string/VERSION_NAME";
  public static final String SERVER_URL = "https://mobileapi.vendor.example/";
  public static final String URL_FORGOT_PASSWORD = "https://www.account-portal.example/password/forgot?src=vendor-android&lang=";
  public static final String URL_REGISTER_ACCOUNT = "https://www.account-portal.example/register?src=vendor-android&lang=";
}
