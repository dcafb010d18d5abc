package ru.zalnero.junkland2099;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.zalnero.junkland2099";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.1.1";
    public static final String ENGINE_VERSION = "0.1.0";

    public static final String CONTENT_URL = "https://content.example";
}
