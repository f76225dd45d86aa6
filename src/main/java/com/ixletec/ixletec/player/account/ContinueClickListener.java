/*
 * Forwards a Continue click on the passcode screen to AdHocPasswordActivity.startVerification, for
 * the activity it was built with.
 */
package com.ixletec.ixletec.player.account;

import android.view.View;

/**
 * Continue on the passcode screen: checks the passcode.
 */
public class ContinueClickListener implements View.OnClickListener {

    private final AdHocPasswordActivity activity;

    public ContinueClickListener(AdHocPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AdHocPasswordActivity.startVerification(activity);
    }
}
