package com.ixletec.ixletec.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hears AccountState.ACTION_CHANGED once, when sign-in has pushed the new session: it opens the
 * tabs and ends the load.
 */
public class LoginReceiver extends BroadcastReceiver {

    private final MainActivity activity;

    public LoginReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
        MainActivity.clearLoginReceiver(activity);
        MainActivity.openTabsIfLoggedIn(activity);
        MainActivity.getLoadingFlag(activity).set(false);
    }
}
