package com.ixletec.ixletec.player;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.animation.Animation;
import android.widget.TextView;

import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.account.AccountState;
import com.ixletec.protostyle.PermissionsConstants;
import com.ixletec.protostyle.account.AccountConstants;
import com.ixletec.protostyle.account.AccountUtil;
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
 * The launch screen's content load. The signed-in account's session is pushed at once, so that
 * onResume reads links against it. Opening waits for the next turn of the main loop, so that on a
 * start it comes after onResume has parsed the link, and a start opens one screen: a pending link
 * first; without a signed-in account the system is asked to add one, which opens sign-in;
 * otherwise the tabs. The loading flag is cleared when the load ends, or by LoginReceiver once
 * sign-in has finished.
 */
public class LoadContentRunnable implements Runnable {

    private final MainActivity activity;

    public LoadContentRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only Android 6 and 7 hide the app's own accounts without GET_ACCOUNTS. The flag stays
        // set: onRequestPermissionsResult clears it and loads again.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                && (activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
                        != PackageManager.PERMISSION_GRANTED)) {
            activity.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
                    PermissionsConstants.PERMISSION_REQUEST_CONTACTS);
            return;
        }

        Account[] accounts = MainActivity.getAccountManager(activity).getAccountsByType(
                AccountConstants.ACCOUNT_TYPE);
        final boolean signIn = ArrayUtil.isEmpty(accounts) || activity.getSharedPreferences(
                AccountConstants.NEED_LOGIN_PREF, Context.MODE_PRIVATE)
                .getBoolean(AccountConstants.NEED_LOGIN_PREF, true);
        if (!signIn) {
            SessionManager.pushSession(createSession(accounts[0]), false);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                open(signIn);
            }
        });
    }

    private void open(boolean signIn) {
        Animation pulse = MainActivity.getPulseAnimation(activity);
        if (pulse != null) {
            activity.findViewById(R.id.splashImage).startAnimation(pulse);
        }

        if (MainActivity.getPendingItem(activity) != null) {
            MainActivity.clearPendingItem(activity);
            MainActivity.showPendingPrototype(activity);
            MainActivity.getLoadingFlag(activity).set(false);
        } else if (signIn) {
            MainActivity.getAccountManager(activity).addAccount(AccountConstants.ACCOUNT_TYPE,
                    AccountConstants.DEFAULT_TOKEN_TYPE, null, null, activity,
                    new SignInCallback(), null);
        } else {
            MainActivity.openTabsIfLoggedIn(activity);
            MainActivity.getLoadingFlag(activity).set(false);
        }
    }

    /**
     * The session kind follows the account: the desktop, Bluetooth and USB names, then the stored
     * auth type. The desktop kinds read their host from the account themselves.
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
            AccountManager manager = MainActivity.getAccountManager(activity);
            String authType = manager.getUserData(account, AccountConstants.AUTH_TYPE);
            if (AccountConstants.AUTH_TYPE_OAUTH.equals(authType)) {
                session = new OAuthSession(activity, AuthServiceType.GOOGLE);
            } else {
                session = new IxletecSession();
            }
            session.setId(account.name);
            // The signed-in server; the session keeps the production host when none is stored.
            String host = AccountUtil.getHost(manager, account);
            if (host != null) {
                session.setHost(host);
            }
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

            activity.getSharedPreferences(AccountConstants.NEED_LOGIN_PREF, Context.MODE_PRIVATE)
                    .edit().putBoolean(AccountConstants.NEED_LOGIN_PREF, false).commit();
            String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
            SessionManager.pushSession(createSession(new Account(name, AccountConstants.ACCOUNT_TYPE)),
                    false);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(
                    new Intent(AccountState.ACTION_CHANGED));
        }
    }
}
