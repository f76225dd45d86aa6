/*
 * Shows the settings fragment as the activity's entire content view and, when
 * ActionBarMode.current() is non-null, passes the action bar to ActionBarStyler on each resume.
 * The static fields hold preference key strings. They are public and not final, so any class can
 * read them without an instance of this activity, and can also reassign them.
 */
package com.ixletec.ixletec.player.setting;

import android.app.Activity;
import android.os.Bundle;

/**
 * This is the activity that shows the settings menu.
 */
public class SettingsActivity extends Activity {
    /**
     * Each key is a plain string literal, and changing one changes the key under which that
     * preference is stored and looked up.
     */
    public static String pollKey = "poll_key";
    public static String pollIntervalKey = "poll_interval_key";
    public static String autoRefreshKey = "auto_refresh_key";
    public static String autoRotateKey = "auto_rotate_key";
    public static String sortKey = "sort_key";
    public static String scalingKey = "scaling_key";
    public static String newOverlayActionKey = "newOverlayAction_key";
    public static String mainPreferencesScreenKey = "mainPreferencesScreen";
    public static String downsampleBitmapsKey = "downsample_bitmaps_key";
    public static String revokeAndDisconnectKey = "revoke_and_disconnect";
    public static String logOutKey = "log_out";
    public static String videoRestartPrototypeKey = "video_restart_prototype_key";
    public static String videoLastFramesKey = "video_last_frames_key";
    public static String videoRecordTouchPointsKey = "video_record_touch_points_key";
    public static String videoRecordingTimeKey = "video_recording_time_key";
    public static String videoRecordingQualityKey = "video_recording_quality_key";
    public static String attributionsKey = "attributions_key";
    public static String accountSettingsKey = "account_settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment is built on every onCreate, including recreation, and replace swaps out
        // any fragment the manager restored into the content view.
        SettingsFragment fragment = new SettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    protected void onResume() {
        // Unlike the account settings activity, the action bar is only styled here, never hidden,
        // and styling happens before super.onResume.
        if (ActionBarMode.current() != null) {
            ActionBarStyler.apply(getActionBar());
        }
        super.onResume();
    }
}
