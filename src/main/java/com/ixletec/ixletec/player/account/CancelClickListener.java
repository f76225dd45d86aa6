package com.ixletec.ixletec.player.account;

import android.view.View;

/**
 * Cancel on the passcode screen: leaves it with the result cancelled.
 */
public class CancelClickListener implements View.OnClickListener {

    private final AdHocPasswordActivity activity;

    public CancelClickListener(AdHocPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
