package com.teltabex.flamingotime;

/**
 * Build-time constants for the FlamingoTime app.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.teltabex.flamingotime";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "2.2";
}
