package com.ixletec.ixletec.player;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.animation.Animation;
import android.widget.TextView;

import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.account.AccountState;
import com.ixletec.protostyle.PermissionsConstants;
import com.ixletec.protostyle.account.AccountConstants;
import com.ixletec.protostyle.session.AuthServiceType;
import com.ixletec.protostyle.session.BluetoothSession;
import com.ixletec.protostyle.session.IxletecSession;
import com.ixletec.protostyle.session.LocalSession;
import com.ixletec.protostyle.session.OAuthSession;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.session.USBSession;
import com.ixletec.protostyle.util.ArrayUtil;

/**
 * The launch screen's content load. A pending link is opened first. Without a signed-in account
 * the system is asked to add one, which opens sign-in; otherwise the account's session is pushed
 * and the tabs open. The accounts are read through AccountManager's callback, so the work runs
 * after the screen has resumed and parsed its link. The loading flag is cleared when the load
 * ends, or by LoginReceiver once sign-in has finished.
 */
public class LoadContentRunnable implements Runnable, AccountManagerCallback<Account[]> {

    private final MainActivity activity;

    public LoadContentRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only Android 6 and 7 hide the app's own accounts without GET_ACCOUNTS. The flag stays
        // set: onRequestPermissionsResult clears it and loads again.
        if ((Build.VERSION.SDK_INT >= 23) && (Build.VERSION.SDK_INT < 26) && (activity.checkSelfPermission(
                Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)) {
            activity.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
                    PermissionsConstants.PERMISSION_REQUEST_CONTACTS);
            return;
        }

        MainActivity.getAccountManager(activity).getAccountsByTypeAndFeatures(
                AccountConstants.ACCOUNT_TYPE, null, this, null);
    }

    @Override
    public void run(AccountManagerFuture<Account[]> future) {
        Animation pulse = MainActivity.getPulseAnimation(activity);
        if (pulse != null) {
            activity.findViewById(R.id.splashImage).startAnimation(pulse);
        }

        if (MainActivity.getPendingItem(activity) != null) {
            MainActivity.clearPendingItem(activity);
            MainActivity.showPendingPrototype(activity);
            MainActivity.getLoadingFlag(activity).set(false);
            return;
        }

        Account[] accounts;
        try {
            accounts = future.getResult();
        } catch (Exception e) {
            failed(e);
            return;
        }

        boolean needLogin = activity.getSharedPreferences(AccountConstants.NEED_LOGIN_PREF, 0)
                .getBoolean(AccountConstants.NEED_LOGIN_PREF, true);
        if (needLogin || ArrayUtil.isEmpty(accounts)) {
            MainActivity.getAccountManager(activity).addAccount(AccountConstants.ACCOUNT_TYPE,
                    AccountConstants.DEFAULT_TOKEN_TYPE, null, null, activity,
                    new SignInCallback(), null);
            return;
        }

        SessionManager.pushSession(createSession(accounts[0]), false);
        MainActivity.openTabsIfLoggedIn(activity);
        MainActivity.getLoadingFlag(activity).set(false);
    }

    /**
     * The session kind follows the account: the desktop, Bluetooth and USB names, then the stored
     * auth type.
     */
    private Session createSession(Account account) {
        Session session;
        if (LocalSession.ACCOUNT_ID.equals(account.name)) {
            session = new LocalSession();
        } else if (BluetoothSession.ACCOUNT_ID.equals(account.name)) {
            session = new BluetoothSession();
        } else if (USBSession.ACCOUNT_ID.equals(account.name)) {
            session = new USBSession();
        } else {
            String authType = MainActivity.getAccountManager(activity).getUserData(account,
                    AccountConstants.AUTH_TYPE);
            if (AccountConstants.AUTH_TYPE_OAUTH.equals(authType)) {
                session = new OAuthSession(activity, AuthServiceType.GOOGLE);
            } else {
                session = new IxletecSession();
            }
            session.setId(account.name);
        }
        return session;
    }

    private void failed(Exception e) {
        MainActivity.showMessage(activity, e.getMessage());
        MainActivity.getLoadingFlag(activity).set(false);
        ((TextView) activity.findViewById(R.id.loadingText)).setText(R.string.tap_to_load);
    }

    /**
     * Gets the end of the sign-in that addAccount started.
     */
    private class SignInCallback implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            Bundle result;
            try {
                result = future.getResult();
            } catch (Exception e) {
                failed(e);
                return;
            }

            activity.getSharedPreferences(AccountConstants.NEED_LOGIN_PREF, 0).edit()
                    .putBoolean(AccountConstants.NEED_LOGIN_PREF, false).commit();
            String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
            SessionManager.pushSession(createSession(new Account(name, AccountConstants.ACCOUNT_TYPE)),
                    false);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(
                    new Intent(AccountState.ACTION_CHANGED));
        }
    }
}
