// Stand-in for Google Play services' Plus API (not served as a jar). Connecting needs a Google
// account ("com.google") on the device, else it fails with a resolution that opens the system's
// add-account screen. The first account becomes the default account, kept until it is cleared or
// revoked. There is no profile service, so the current person is unknown (null).
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api("Plus.API") {
        @Override
        protected ConnectionResult onConnect(Context context, GoogleApiClient client) {
            if (AccountApi.chooseAccount(context)) {
                return new ConnectionResult(ConnectionResult.SUCCESS, null);
            }
            // The resolution lets the user add a Google account.
            Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
                    .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
            return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                    PendingIntent.getActivity(context, 0, addAccount, PendingIntent.FLAG_IMMUTABLE));
        }
    };

    public static final Accounts AccountApi = new Accounts();

    public static final People PeopleApi = new People();

    private Plus() {
    }

    public static final class Accounts {

        private String defaultAccountName;

        private Accounts() {
        }

        public synchronized String getAccountName(GoogleApiClient client) {
            checkConnected(client);
            return defaultAccountName;
        }

        public synchronized void clearDefaultAccount(GoogleApiClient client) {
            checkConnected(client);
            defaultAccountName = null;
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            checkConnected(client);
            synchronized (this) {
                defaultAccountName = null;
            }
            client.disconnect();
            return new PendingResult<Status>(Status.SUCCESS);
        }

        private synchronized boolean chooseAccount(Context context) {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            for (Account account : accounts) {
                if (account.name.equals(defaultAccountName)) {
                    return true;
                }
            }
            defaultAccountName = accounts.length > 0 ? accounts[0].name : null;
            return defaultAccountName != null;
        }
    }

    public static final class People {

        private People() {
        }

        public Person getCurrentPerson(GoogleApiClient client) {
            checkConnected(client);
            return null;
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
