package com.dravovio.gp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dravovio.gp";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.12";
    public static final int VERSION_CODE = 12;

    public static final boolean DEBUG = false;
}
