package com.ixletec.ixletec.player;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens. It answers an account authenticator request that started the screen
 * (set authenticatorResult before finishing), and keeps what a RetainedStateProvider hands over
 * across configuration changes.
 */
public class BaseActivity extends Activity {

    protected Bundle authenticatorResult;

    private AccountAuthenticatorResponse authenticatorResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (this.authenticatorResponse != null) {
            this.authenticatorResponse.onRequestContinued();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return new NonConfigState(this instanceof RetainedStateProvider ? ((RetainedStateProvider) this).getRetainedState() : null);
    }

    @Override
    public void finish() {
        if (this.authenticatorResponse != null) {
            if (this.authenticatorResult != null) {
                this.authenticatorResponse.onResult(this.authenticatorResult);
            } else {
                this.authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            this.authenticatorResponse = null;
        }
        super.finish();
    }
}
