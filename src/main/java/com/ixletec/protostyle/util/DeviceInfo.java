package com.ixletec.protostyle.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Facts about this device, collected from a context by collect, which the app calls at start.
 * Before that the getters fall back to what Build gives, and the device id is "unknown".
 */
public class DeviceInfo {

    private static final String UNKNOWN = "unknown";
    private static final int SHORT_ID_LENGTH = 8;

    private static String deviceId;
    private static String ownerName;
    private static String userAgent;

    /**
     * Reads the device id, the name the owner gave the device and the user agent.
     */
    public static synchronized void collect(Context context) {
        ContentResolver resolver = context.getContentResolver();
        deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        ownerName = Settings.Global.getString(resolver, Settings.Global.DEVICE_NAME);
        userAgent = System.getProperty("http.agent");
        if (StringUtil.isEmpty(userAgent)) {
            String version = "";
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // The agent then names no version.
            }
            userAgent = String.format(Locale.US, "%s/%s (Linux; Android %s; %s)", context.getPackageName(),
                    version, getOsVersion(), Build.MODEL);
        }
    }

    /**
     * @return the device's ANDROID_ID, or "unknown"
     */
    public static String getDeviceID() {
        return !StringUtil.isEmpty(deviceId) ? deviceId : UNKNOWN;
    }

    /**
     * @return the first 8 characters of the device id, shown on the desktop when pairing
     */
    public static String getShortDeviceID() {
        String id = getDeviceID();
        return id.length() > SHORT_ID_LENGTH ? id.substring(0, SHORT_ID_LENGTH) : id;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getUserAgent() {
        return !StringUtil.isEmpty(userAgent) ? userAgent
                : String.format(Locale.US, "Android %s; %s", getOsVersion(), Build.MODEL);
    }

    /**
     * Returns the device's name and model, e.g. "Ann's phone (Pixel 7)", or the maker and model
     * when the device has no name of its own. It holds no quote or backslash, since it goes
     * unescaped into the pairing JSON.
     */
    public static String getOwnerNameAndModel() {
        String name;
        if (StringUtil.isEmpty(ownerName) || ownerName.equals(Build.MODEL)) {
            name = Build.MANUFACTURER + " " + Build.MODEL;
        } else {
            name = ownerName + " (" + Build.MODEL + ")";
        }
        return name.replace("\"", "").replace("\\", "");
    }
}
