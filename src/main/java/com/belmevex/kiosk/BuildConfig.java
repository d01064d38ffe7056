package com.belmevex.kiosk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.belmevex.kiosk";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String DEFAULT_KIOSK_URL = "https://kiosk.example/kiosk";
    public static final String DEFAULT_UPDATE_URL = "https://kiosk.example/kiosk-app/latest.json";
}
