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

    public int durationSec;
    public boolean recordTouchPoints;
    public boolean restartPrototype;
    public boolean keepLastFrames;

    public RecordingSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IxletecApplication.getContext());
        try {
            this.durationSec = Integer.parseInt(prefs.getString(SettingsActivity.videoRecordingTimeKey, DEFAULT_DURATION));
        } catch (NumberFormatException e) {
            this.durationSec = Integer.parseInt(DEFAULT_DURATION);
        }
        this.recordTouchPoints = prefs.getBoolean(SettingsActivity.videoRecordTouchPointsKey, true);
        this.restartPrototype = prefs.getBoolean(SettingsActivity.videoRestartPrototypeKey, false);
        this.keepLastFrames = prefs.getBoolean(SettingsActivity.videoLastFramesKey, false);
    }
}
