/*
 * Drives pairing with a desktop during sign-in. pair() opens the approval page and starts the
 * target's connection. The connector reports through the ConnectionTargetCallback methods on its
 * own thread, and each report becomes a message handled on the looper given to the constructor.
 * Success packs the encrypted token and the desktop's address into AccountData and hands it to the
 * activity; rejection, error and timeout all become MSG_ERROR toasts. The target field holds the
 * pairing in progress, so cancelPairing can stop it, and pair first cancels any earlier one.
 */
package com.ixletec.ixletec.player.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.ixletec.ixletec.R;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.account.AccountConstants;
import com.ixletec.protostyle.discovery.BaseConnectionTarget;
import com.ixletec.protostyle.discovery.ConnectionTarget;
import com.ixletec.protostyle.discovery.ConnectionTargetCallback;
import com.ixletec.protostyle.discovery.USBConnectionTarget;
import com.ixletec.protostyle.util.CryptoUtil;

import java.lang.ref.WeakReference;

/**
 * Runs the sign-in's results on the UI thread. It pairs with a desktop as the connection callback
 * (called on the connector's thread) and as the UI handler of the connection target.
 */
public class SignInHandler extends Handler implements ConnectionTargetCallback {

    /** obj: the message to show. */
    public static final int MSG_ERROR = 1;

    /** obj: the AccountData of a paired desktop; arg1: 1 when paired over Bluetooth. */
    public static final int MSG_ACCOUNT = 2;

    /** obj: the Intent that completes the sign-in. */
    public static final int MSG_SIGNED_IN = 3;

    /** The desktop's user has this long to accept the device. */
    private static final long PAIRING_TIMEOUT_MS = 60000L;

    /**
     * Weak so that queued messages do not keep a closed activity alive; each path that needs the
     * activity returns early or sends nothing once it is gone.
     */
    private final WeakReference<SignInActivity> activityRef;

    private ConnectionTarget target;

    public SignInHandler(SignInActivity activity, Looper looper) {
        super(looper);
        this.activityRef = new WeakReference<SignInActivity>(activity);
    }

    /**
     * Shows the approval page and starts pairing with the desktop.
     */
    public void pair(ConnectionTarget target) {
        SignInActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // Cancelling first means at most one connector runs; tapping another desktop stops the
        // earlier attempt.
        cancelPairing();
        this.target = target;
        SignInPagerAdapter adapter = (SignInPagerAdapter) activity.viewPager.getAdapter();
        ((ApprovalFragment) adapter.fragments[4]).setTargetName(target.getName());
        activity.viewPager.showPage(4, true);
        // This handler is both the UI handler that receives ConnectionTarget messages such as
        // MSG_CONNECTION_STARTED and the callback; the desktop's user has 60 seconds before
        // onConnectionTimeout.
        target.connect(this, PAIRING_TIMEOUT_MS, this);
    }

    public void cancelPairing() {
        if (target != null) {
            target.getConnector().cancel();
            target = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        final SignInActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        switch (msg.what) {
            case ConnectionTarget.MSG_CONNECTION_STARTED:
                // Cancelling the dialog leaves the approval page, which stops the pairing
                activity.showProgressDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.onBackPressed();
                    }
                });
                break;
            case USBConnectionTarget.MSG_USB_SETUP:
                Toast.makeText(activity, R.string.usb_debugging_help, Toast.LENGTH_LONG).show();
                break;
            case MSG_ERROR:
                activity.dismissProgressDialog(activity.getProgressDialog());
                Toast.makeText(activity, (CharSequence) msg.obj, Toast.LENGTH_LONG).show();
                if (activity.viewPager.getCurrentItem() == 4) {
                    // A failed pairing leaves the approval page
                    activity.onBackPressed();
                }
                break;
            case MSG_ACCOUNT:
                // Pairing is over, so the target is dropped and a later cancelPairing will not
                // cancel the finished connector.
                target = null;
                activity.dismissProgressDialog(activity.getProgressDialog());
                // arg1 is set to 1 by onConnectionSuccessful for Bluetooth targets; those go
                // through handleAccountData, and the others finish the sign-in with the account
                // directly.
                if (msg.arg1 == 1) {
                    SignInActivity.handleAccountData(activity, (AccountData) msg.obj);
                } else {
                    SignInActivity.finishWithAccount(activity, (AccountData) msg.obj, false);
                }
                break;
            case MSG_SIGNED_IN:
                activity.dismissProgressDialog(activity.getProgressDialog());
                activity.completeSignIn((Intent) msg.obj);
                break;
        }
    }

    @Override
    public void onConnectionSuccessful(ConnectionTarget ct, String token) {
        // Runs on the connector's thread; it only builds the AccountData and sends it as
        // MSG_ACCOUNT, so the activity is touched only in handleMessage.
        AccountData data = new AccountData();
        data.encryptedToken = CryptoUtil.encrypt(Protostyle.getAppContext(), token,
                AccountConstants.AUTH_KEY_SECRET.toCharArray());
        data.uuid = ct.getAttribute(BaseConnectionTarget.UUID_KEY);
        data.host = ct.getAttribute(BaseConnectionTarget.HOST_KEY);
        String port = ct.getAttribute(BaseConnectionTarget.PORT_KEY);
        // A target without a port attribute gets port 0; "8080" becomes 8080.
        data.port = port != null ? Integer.parseInt(port) : 0;
        int bluetooth = ct.getType() == ConnectionTarget.TargetType.BLUETOOTH ? 1 : 0;
        obtainMessage(MSG_ACCOUNT, bluetooth, 0, data).sendToTarget();
    }

    @Override
    public void onConnectionRejected(ConnectionTarget ct) {
        showError(R.string.connection_rejected, null);
    }

    @Override
    public void onConnectionError(ConnectionTarget ct, String msg, Exception e) {
        showError(R.string.connection_error, msg);
    }

    @Override
    public void onConnectionTimeout(ConnectionTarget ct) {
        showError(R.string.connection_timeout, null);
    }

    /**
     * Formats the resource with detail as its argument and queues it as MSG_ERROR; when the
     * activity is already gone nothing is sent.
     */
    private void showError(int resId, String detail) {
        SignInActivity activity = activityRef.get();
        if (activity != null) {
            obtainMessage(MSG_ERROR, activity.getString(resId, detail)).sendToTarget();
        }
    }
}
