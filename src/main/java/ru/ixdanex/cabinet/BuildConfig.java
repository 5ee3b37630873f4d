package ru.ixdanex.cabinet;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.ixdanex.cabinet";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.5.0";
    public static final int VERSION_CODE = 12;
}
