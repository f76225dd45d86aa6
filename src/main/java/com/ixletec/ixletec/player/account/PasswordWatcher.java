package com.ixletec.ixletec.player.account;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Continue is offered only while a passcode is typed.
 */
public class PasswordWatcher implements TextWatcher {

    private final AdHocPasswordActivity activity;

    public PasswordWatcher(AdHocPasswordActivity activity, byte unused) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        AdHocPasswordActivity.refreshContinueButton(this.activity);
    }
}
