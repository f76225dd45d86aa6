package com.ixletec.ixletec.player;

/**
 * The installed version, read once by MainActivity.
 */
public class AppInfo {

    private static final AppInfo instance = new AppInfo();

    /**
     * The build time in seconds; null until it is read.
     */
    public Integer versionCode;
    public String versionName;

    public static AppInfo getInstance() {
        return instance;
    }
}
