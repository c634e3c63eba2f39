package com.velsaren.client;

/** 编译期常量 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.velsaren.client";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.6.0";
    public static final int VERSION_CODE = 10;
    /** 默认 API 地址 */
    public static final String DEFAULT_API_BASE = "https://api-host.example";
}
