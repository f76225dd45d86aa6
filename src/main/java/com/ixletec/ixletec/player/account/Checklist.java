package com.ixletec.ixletec.player.account;

import android.content.Context;

import com.ixletec.protostyle.Protostyle;

import java.util.HashSet;
import java.util.Set;

/**
 * The one-time steps the signed-in account has done, kept in the app's preferences. A sign-out
 * resets them.
 */
public class Checklist {

    private static final String PREFERENCES = "checklist";
    private static final String DONE_KEY = "done";

    private final Set<String> done = new HashSet<String>();

    public void reset() {
        done.clear();
    }

    public void save() {
        Context context = Protostyle.getAppContext();
        if (context != null) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putStringSet(DONE_KEY, new HashSet<String>(done)).apply();
        }
    }
}
