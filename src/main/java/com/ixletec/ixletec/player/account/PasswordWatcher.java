/*
 * Re-checks the passcode screen's Continue button after every edit of its field by calling
 * AdHocPasswordActivity.refreshContinueButton; the other two TextWatcher callbacks are left empty.
 */
package com.ixletec.ixletec.player.account;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables Continue on the passcode screen only while a passcode is entered.
 */
public class PasswordWatcher implements TextWatcher {

    private final AdHocPasswordActivity activity;

    public PasswordWatcher(AdHocPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Android calls this after the edit is applied, so the check sees the field's new text.
        AdHocPasswordActivity.refreshContinueButton(activity);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
