package com.ixletec.ixletec.player.widget.preferences;

import android.content.Context;
import android.widget.Toast;

import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.setting.AccountSettingsActivity;

/**
 * Runs once the cache has been cleared: tells the user, and on the account settings screen
 * refreshes the preferences so that the size in use shows the empty cache.
 */
public class CacheClearTask implements Runnable {

    private final Context context;

    public CacheClearTask(CacheClearPreference preference, Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Toast.makeText(context, R.string.cache_cleared_toast, Toast.LENGTH_SHORT).show();
        if (context instanceof AccountSettingsActivity) {
            ((AccountSettingsActivity) context).resetFragment();
        }
    }
}
