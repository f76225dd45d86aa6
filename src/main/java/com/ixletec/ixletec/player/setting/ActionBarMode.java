package com.ixletec.ixletec.player.setting;

/**
 * The styling mode of the settings screens' action bar. No mode is set, so they keep the default
 * action bar.
 */
public final class ActionBarMode {

    private ActionBarMode() {
    }

    public static Object current() {
        return null;
    }
}
