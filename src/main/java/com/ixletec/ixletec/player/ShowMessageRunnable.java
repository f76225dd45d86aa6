package com.ixletec.ixletec.player;

import android.widget.Toast;

/**
 * Shows a message of the launch screen as a toast.
 */
public class ShowMessageRunnable implements Runnable {

    private final MainActivity activity;
    private final String message;

    public ShowMessageRunnable(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
