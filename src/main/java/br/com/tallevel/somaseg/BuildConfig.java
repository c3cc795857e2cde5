package br.com.tallevel.somaseg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.tallevel.mastersecurity.portal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "master";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "3.9";
  public static final String APP_NAME = "MasterSecurity";
}
