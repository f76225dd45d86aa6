package com.ixletec.ixletec.player.account;

import android.view.View;

/**
 * Leaves the passcode screen; the result stays "canceled".
 */
public class CancelClickListener implements View.OnClickListener {

    private final AdHocPasswordActivity activity;

    public CancelClickListener(AdHocPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}
