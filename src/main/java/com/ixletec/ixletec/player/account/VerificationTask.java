package com.ixletec.ixletec.player.account;

import com.ixletec.protostyle.session.AdHocSession;
import com.ixletec.protostyle.session.AuthenticationException;

import java.io.InputStream;

/**
 * Checks the typed passcode by opening the share with it, off the UI thread.
 */
public class VerificationTask implements Runnable {

    private final AdHocPasswordActivity activity;
    private final String passcode;

    public VerificationTask(AdHocPasswordActivity activity) {
        this.activity = activity;
        this.passcode = AdHocPasswordActivity.getPasswordField(activity).getText().toString();
    }

    @Override
    public void run() {
        int outcome;
        try {
            AdHocSession session = new AdHocSession();
            session.setAuthToken(this.passcode);
            InputStream in = session.getInputStream(AdHocPasswordActivity.getServerUrl(this.activity));
            in.close();
            outcome = ResultHandler.VERIFIED;
        } catch (AuthenticationException e) {
            outcome = ResultHandler.WRONG_PASSCODE;
        } catch (Exception e) {
            outcome = ResultHandler.FAILED;
        }
        if (!Thread.currentThread().isInterrupted()) {
            AdHocPasswordActivity.getHandler(this.activity).obtainMessage(outcome, this.passcode).sendToTarget();
        }
    }
}
