package com.melvorio.qdapp;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "com.melvorio.qdapp";
    // 远程接口统一域名（必须以 / 结尾）
    public static final String API_BASE_URL = "https://appapi.example/";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "1.0.9";
}
