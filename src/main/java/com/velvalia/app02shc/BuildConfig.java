package com.velvalia.app02shc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.velvalia.app02shc";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "OMG_SHC";
    public static final int VERSION_CODE = 85;
    public static final String VERSION_NAME = "1.6.85";
}
