package com.ixletec.ixletec.player.account;

import android.view.View;

/**
 * Checks the typed passcode.
 */
public class ContinueClickListener implements View.OnClickListener {

    private final AdHocPasswordActivity activity;

    public ContinueClickListener(AdHocPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AdHocPasswordActivity.startVerification(this.activity);
    }
}
