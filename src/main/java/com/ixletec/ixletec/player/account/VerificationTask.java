package com.ixletec.ixletec.player.account;

import android.os.Handler;

import com.ixletec.protostyle.session.AdHocSession;
import com.ixletec.protostyle.session.AuthenticationException;
import com.ixletec.protostyle.session.IxletecConnectException;
import com.ixletec.protostyle.util.IOUtil;

import java.io.IOException;
import java.net.URL;

/**
 * Checks the entered passcode by reading the share URL with it, off the UI thread, and reports to
 * the screen's handler.
 */
public class VerificationTask implements Runnable {

    private final String passcode;

    private final URL url;

    private final Handler handler;

    /** Built on the UI thread, where the field is read. */
    public VerificationTask(AdHocPasswordActivity activity) {
        this.passcode = AdHocPasswordActivity.getPasswordField(activity).getText().toString();
        this.url = AdHocPasswordActivity.getServerUrl(activity);
        this.handler = AdHocPasswordActivity.getHandler(activity);
    }

    @Override
    public void run() {
        AdHocSession session = new AdHocSession();
        session.setAuthToken(passcode);
        try {
            IOUtil.quietClose(session.getInputStream(url));
            handler.obtainMessage(ResultHandler.MSG_VERIFIED, passcode).sendToTarget();
        } catch (AuthenticationException e) {
            handler.obtainMessage(ResultHandler.MSG_WRONG_PASSCODE).sendToTarget();
        } catch (IOException e) {
            handler.obtainMessage(ResultHandler.MSG_ERROR, e.getMessage()).sendToTarget();
        } catch (IxletecConnectException e) {
            handler.obtainMessage(ResultHandler.MSG_ERROR, e.getMessage()).sendToTarget();
        }
    }
}
