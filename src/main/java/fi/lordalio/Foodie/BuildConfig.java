package fi.lordalio.Foodie;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fi.lordalio.Foodie";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "foodieProduction";
    public static final int VERSION_CODE = 175;
    public static final String VERSION_NAME = "5.9.3";
    // Field from product flavor: brand
    public static final String FLAVOR_brand = "foodie";
    // Field from product flavor: version
    public static final String FLAVOR_version = "production";
}
