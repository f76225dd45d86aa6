package com.ixletec.ixletec.player.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/*
 * Service that returns an instance of AccountAuthenticator for the system to use.
 */
public class IxletecAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh authenticator. The system talks to it only through the returned
        // binder.
        return new AccountAuthenticator(this).getIBinder();
    }
}
