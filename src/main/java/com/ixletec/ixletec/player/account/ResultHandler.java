package com.ixletec.ixletec.player.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import com.ixletec.ixletec.R;

/**
 * Takes the passcode check's outcome on the UI thread: a passcode that opens the share is
 * returned to the caller; otherwise the field is cleared for another try.
 */
public class ResultHandler extends Handler {

    static final int VERIFIED = 1, WRONG_PASSCODE = 2, FAILED = 3;

    private final AdHocPasswordActivity activity;

    public ResultHandler(AdHocPasswordActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == VERIFIED) {
            this.activity.setResult(Activity.RESULT_OK,
                    new Intent().putExtra(AdHocPasswordActivity.passcodeExtraKey, (String) msg.obj));
            this.activity.finish();
            return;
        }
        EditText field = AdHocPasswordActivity.getPasswordField(this.activity);
        field.setText("");
        field.setEnabled(true);
        AdHocPasswordActivity.refreshContinueButton(this.activity);
        Toast.makeText(this.activity, msg.what == WRONG_PASSCODE ? R.string.adhoc_wrong_passcode
                : R.string.adhoc_verification_error, Toast.LENGTH_LONG).show();
    }
}
