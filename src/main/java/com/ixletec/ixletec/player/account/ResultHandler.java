package com.ixletec.ixletec.player.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import com.ixletec.ixletec.R;

import java.lang.ref.WeakReference;

/**
 * Takes the verification's outcome to the passcode screen on the UI thread: a good passcode is
 * returned and the screen closes; otherwise the field is cleared for another try.
 */
public class ResultHandler extends Handler {

    /** obj: the verified passcode. */
    public static final int MSG_VERIFIED = 1;

    public static final int MSG_WRONG_PASSCODE = 2;

    /** obj: what went wrong. */
    public static final int MSG_ERROR = 3;

    private final WeakReference<AdHocPasswordActivity> activityRef;

    public ResultHandler(AdHocPasswordActivity activity, Looper looper) {
        super(looper);
        this.activityRef = new WeakReference<AdHocPasswordActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        AdHocPasswordActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        if (msg.what == MSG_VERIFIED) {
            activity.setResult(Activity.RESULT_OK,
                    new Intent().putExtra(AdHocPasswordActivity.passcodeExtraKey, (String) msg.obj));
            activity.finish();
            return;
        }
        EditText passwordField = AdHocPasswordActivity.getPasswordField(activity);
        passwordField.setText("");
        passwordField.setEnabled(true);
        AdHocPasswordActivity.refreshContinueButton(activity);
        CharSequence message = msg.what == MSG_WRONG_PASSCODE ? activity.getText(R.string.adhoc_password_wrong)
                : activity.getString(R.string.adhoc_password_error, msg.obj);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
