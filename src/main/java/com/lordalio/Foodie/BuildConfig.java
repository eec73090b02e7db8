package com.lordalio.Foodie;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    @Deprecated
    public static final String APPLICATION_ID = "com.lordalio.Foodie";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "foodieProduction";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "5.9.3";
    // Fields from default config.
    public static final String LIBRARY_PACKAGE_NAME = "com.lordalio.Foodie";
    // Field from product flavor: brand
    public static final String FLAVOR_brand = "foodie";
    // Field from product flavor: version
    public static final String FLAVOR_version = "production";
}
