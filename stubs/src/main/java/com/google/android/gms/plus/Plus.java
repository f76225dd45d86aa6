// Stand-in for Google Play services' Plus API (not served as a jar). Connecting needs a Google
// account ("com.google") on the device: the first one becomes the default account, kept until it
// is cleared or revoked. There is no profile service, so the current person is unknown (null).
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api("Plus.API") {
        @Override
        protected int onConnect(Context context, GoogleApiClient client) {
            return AccountApi.chooseAccount(context) ? ConnectionResult.SUCCESS
                    : ConnectionResult.SIGN_IN_REQUIRED;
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
