package jp.co.brivonor.raystorm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.brivonor.raystorm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "brivonor";
  public static final int VERSION_CODE = 2511;
  public static final String VERSION_NAME = "2.0.3";
}
