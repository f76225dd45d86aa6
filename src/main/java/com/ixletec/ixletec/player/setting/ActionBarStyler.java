package com.ixletec.ixletec.player.setting;

import android.app.ActionBar;

/**
 * Styles an action bar for the current ActionBarMode; runs only while a mode is current.
 */
public final class ActionBarStyler {

    private ActionBarStyler() {
    }

    public static void apply(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }
}
