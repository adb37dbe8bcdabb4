package ru.belvilio.android;

public final class BuildConfig {
    public static final String APP_BRAND = "primevpn";
    public static final String APP_NAME = "PrimeVPN";
    public static final String API_BASE = "https://service.example/api/android/v1";
    public static final String BOT_URL = "https://t.me/example_support_bot";
    public static final boolean APP_UPDATES_ENABLED = true;
    public static final String UPDATE_PREFIX = "";
    public static final String VERSION_NAME = "0.1.12-pilot";
    public static final int VERSION_CODE = 13;
    public static final String APPLICATION_ID = "ru.belvilio.android";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "primevpn";
    public static final String BUILD_TYPE = "release";
}
