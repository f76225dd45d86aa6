/*
 * Removes each given account in turn on a background thread and waits for each removal to finish;
 * a failure is logged and the remaining accounts are still removed.
 */
package com.ixletec.ixletec.player;

import android.accounts.Account;
import android.os.AsyncTask;

import com.ixletec.protostyle.util.ProtostyleLog;

/**
 * Removes signed-out accounts off the UI thread.
 */
public class RemoveAccountTask extends AsyncTask<Account, Void, Void> {

    private final MainActivity activity;

    public RemoveAccountTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Account... accounts) {
        for (Account account : accounts) {
            try {
                // getResult blocks until the removal ends, which is why this call runs in
                // doInBackground.
                MainActivity.getAccountManager(activity).removeAccount(account, null, null).getResult();
            } catch (Exception e) {
                ProtostyleLog.e(MainActivity.getTag(), e, "Failed to remove the account");
            }
        }
        return null;
    }
}
