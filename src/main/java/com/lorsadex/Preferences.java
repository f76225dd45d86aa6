package com.lorsadex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sender's settings, kept in the app's shared preferences: whether to send only over Wi-Fi,
 * and an optional time of day during which no cellular data is used.
 */
public class Preferences {
    private static final String NAME = "com.lorsadex.preferences";
    private static final String KEY_WIFI_ONLY = "wifiOnly";
    private static final String KEY_BLACKOUT_FROM = "cellularDataBlackoutFrom";
    private static final String KEY_BLACKOUT_TO = "cellularDataBlackoutTo";
    private static final int NONE = -1;
    
    private final SharedPreferences preferences;
    
    public Preferences(Context context) {
        this.preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
    
    public boolean isWiFiOnly() {
        return preferences.getBoolean(KEY_WIFI_ONLY, false);
    }
    
    public void saveWiFiOnly(boolean wifiOnly) {
        preferences.edit().putBoolean(KEY_WIFI_ONLY, wifiOnly).apply();
    }
    
    /**
     * @return the blackout range, or null when none is set
     */
    public TimeRange getCellularDataBlackout() {
        int from = preferences.getInt(KEY_BLACKOUT_FROM, NONE);
        int to = preferences.getInt(KEY_BLACKOUT_TO, NONE);
        if (from == NONE || to == NONE) {
            return null;
        }
        return new TimeRange(new Time(from / 60, from % 60), new Time(to / 60, to % 60));
    }
}
