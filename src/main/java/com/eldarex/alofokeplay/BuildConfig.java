package com.eldarex.alofokeplay;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.eldarex.alofokeplay";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 449;
    public static final String VERSION_NAME = "1.1.1";
}
