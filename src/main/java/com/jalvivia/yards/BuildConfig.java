package com.jalvivia.yards;

@SuppressWarnings("WeakerAccess")
public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.jalvivia.yards";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 166;
    public static final String VERSION_NAME = "0.1.2.93";
    /**
     * Build time in ms
     */
    public static final long TIMESTAMP = 1544630110295L;
}
