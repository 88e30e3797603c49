package com.gardetix.glasses;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.gardetix.glasses";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 102072;
    public static final String VERSION_NAME = "1.2.72";
    public static final String OAK = "YOUR_OAK";
    public static final String UTSVersion = "31304644453831";
}
