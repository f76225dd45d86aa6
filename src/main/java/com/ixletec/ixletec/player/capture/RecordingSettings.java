package com.ixletec.ixletec.player.capture;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixletec.ixletec.player.IxletecApplication;
import com.ixletec.ixletec.player.setting.SettingsActivity;

/**
 * The recording settings, read from the preferences when created.
 */
public class RecordingSettings {

    /** Seconds recorded when the setting is not set. */
    public static final String DEFAULT_DURATION = "30";

    /** Share of the prototype's size that the video has when the setting is not set. */
    public static final String DEFAULT_QUALITY = "0.5";

    public int durationSec;
    public boolean recordTouchPoints;
    public boolean restartPrototype;
    public float quality;

    public RecordingSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IxletecApplication.getContext());
        try {
            this.durationSec = Integer.parseInt(prefs.getString(SettingsActivity.videoRecordingTimeKey, DEFAULT_DURATION));
        } catch (NumberFormatException e) {
            this.durationSec = Integer.parseInt(DEFAULT_DURATION);
        }
        this.recordTouchPoints = prefs.getBoolean(SettingsActivity.videoRecordTouchPointsKey, true);
        this.restartPrototype = prefs.getBoolean(SettingsActivity.videoRestartPrototypeKey, false);
        try {
            this.quality = Float.parseFloat(prefs.getString(SettingsActivity.videoRecordingQualityKey, DEFAULT_QUALITY));
        } catch (NumberFormatException e) {
            this.quality = Float.parseFloat(DEFAULT_QUALITY);
        }
    }
}
