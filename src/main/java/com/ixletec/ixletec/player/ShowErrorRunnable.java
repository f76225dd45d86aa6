/*
 * Shows the given message as a long toast on the given activity; as a Runnable it can be posted to
 * the main thread, which has the Looper a Toast needs.
 */
package com.ixletec.ixletec.player;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows why a prototype link could not be opened.
 */
public class ShowErrorRunnable implements Runnable {

    private final Activity activity;
    private final CharSequence message;

    public ShowErrorRunnable(Activity activity, CharSequence message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
