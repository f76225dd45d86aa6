/*
 * Answers the system account manager for Ixletec accounts. A cached token in getAuthToken and the
 * fixed answer of hasFeatures are returned directly; editProperties is not supported, and every
 * other request returns a bundle holding an intent to SignInActivity. signInIntent fills the
 * shared extras: account type, token type, the forced-new flag and the response to reply through.
 * accountIntent adds the existing account's email and its stored service configuration.
 */
package com.ixletec.ixletec.player.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixletec.protostyle.account.AccountConstants;

/**
 * The system's way into Ixletec accounts: adding, confirming or updating an account, or a token
 * that is not cached, all go through SignInActivity.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        // Not forced new: the sign-in replaces a first account of another name or server (one
        // signed out), and adds the very first account as new.
        Intent intent = signInIntent(response, accountType, authTokenType, false);
        // A service configuration is forwarded only when the caller put one in options.
        if ((options != null) && options.containsKey(AccountConstants.SERVICE_CONFIGURATION)) {
            intent.putExtra(AccountConstants.SERVICE_CONFIGURATION,
                    options.getString(AccountConstants.SERVICE_CONFIGURATION));
        }
        return intentResult(intent);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        // peekAuthToken only reads the account manager's cache; it does not call back into this
        // authenticator.
        String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
        // An empty token and a null token both count as missing, and either sends the user to sign
        // in again for this account and token type.
        if (!TextUtils.isEmpty(token)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            return result;
        }
        return intentResult(accountIntent(response, account, authTokenType));
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        // The null token type becomes the default type in signInIntent.
        return intentResult(accountIntent(response, account, null));
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return intentResult(accountIntent(response, account, authTokenType));
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type string serves as its own label.
        return authTokenType;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        Bundle result = new Bundle();
        // Every feature query is answered false, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * SignInActivity passes the token type to setAuthToken, so it is never null.
     */
    private Intent signInIntent(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, boolean newAccount) {
        Intent intent = new Intent(context, SignInActivity.class);
        intent.putExtra(SignInActivity.accountTypeExtraKey, accountType);
        intent.putExtra(SignInActivity.authTokenTypeExtraKey,
                authTokenType != null ? authTokenType : AccountConstants.DEFAULT_TOKEN_TYPE);
        // Every caller in this class passes false here.
        intent.putExtra(SignInActivity.newAccountExtraKey, newAccount);
        // The response lets SignInActivity send its outcome back to whoever called the account
        // manager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return intent;
    }

    private Intent accountIntent(AccountAuthenticatorResponse response, Account account,
            String authTokenType) {
        Intent intent = signInIntent(response, account.type, authTokenType, false);
        intent.putExtra(SignInActivity.emailExtraKey, account.name);
        // The configuration saved as user data with the account goes along, so signing in again
        // uses that account's stored server setup. getUserData gives null if none was stored.
        intent.putExtra(AccountConstants.SERVICE_CONFIGURATION, AccountManager.get(context)
                .getUserData(account, AccountConstants.SERVICE_CONFIGURATION));
        return intent;
    }

    private static Bundle intentResult(Intent intent) {
        Bundle result = new Bundle();
        // Under KEY_INTENT, the account manager starts this intent instead of treating the bundle
        // as a finished result.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }
}
