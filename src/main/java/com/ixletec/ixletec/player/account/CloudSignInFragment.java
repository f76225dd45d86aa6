/*
 * Signs in against the server in the activity's serviceConfig, by email and password or by Google
 * OAuth. Either way, success becomes a result intent posted to the activity's UI handler as
 * MSG_SIGNED_IN. The progress dialog is shown before either attempt starts. Password sign-in runs
 * the network call on a new thread and reports failures as MSG_ERROR. Google sign-in goes through
 * the shared OAuthService, which calls onConnected or onError, and any screens it launches report
 * back through onActivityResult.
 */
package com.ixletec.ixletec.player.account;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixletec.ixletec.R;
import com.ixletec.protostyle.account.AccountConstants;
import com.ixletec.protostyle.account.ServiceConfiguration;
import com.ixletec.protostyle.session.AuthServiceType;
import com.ixletec.protostyle.session.oauth.OAuthConnectionCallback;
import com.ixletec.protostyle.session.oauth.OAuthFactory;
import com.ixletec.protostyle.session.oauth.OAuthService;
import com.ixletec.protostyle.util.ProtostyleServerUtil;

import java.util.Arrays;

/**
 * Page 2: signs in to the chosen server with email and password, or with Google where the server
 * offers it. A successful sign-in completes the activity's sign-in with the server's token.
 */
public class CloudSignInFragment extends Fragment implements View.OnClickListener,
        OAuthConnectionCallback {

    private static final String SIGN_IN_URL_FORMAT = "https://%s/mobile/auth/password";

    private TextView serverText;

    private EditText emailInput;

    private EditText passwordInput;

    private View googleButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_in_cloud, container, false);
        serverText = (TextView) view.findViewById(R.id.cloud_server);
        emailInput = (EditText) view.findViewById(R.id.cloud_email);
        passwordInput = (EditText) view.findViewById(R.id.cloud_password);
        googleButton = view.findViewById(R.id.cloud_google);
        googleButton.setOnClickListener(this);
        view.findViewById(R.id.cloud_sign_in).setOnClickListener(this);
        view.findViewById(R.id.cloud_change_server).setOnClickListener(this);
        showServer();
        return view;
    }

    /**
     * Shows the activity's server, and the Google button if the server accepts Google sign-in.
     */
    public void showServer() {
        SignInActivity activity = (SignInActivity) getActivity();
        // The checks cover calls before the view is built or while detached; onCreateView calls
        // this again once the views exist.
        if (serverText != null && activity != null) {
            ServiceConfiguration config = activity.serviceConfig;
            serverText.setText(config.getHost());
            // The Google button appears only when the server lists Google among its authorization
            // types.
            boolean google = Arrays.asList(config.getAuthorizationTypes()).contains(AuthServiceType.GOOGLE);
            googleButton.setVisibility(google ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        final SignInActivity activity = (SignInActivity) getActivity();
        switch (view.getId()) {
            case R.id.cloud_change_server:
                // Change server moves the sign-in pager back to index 1.
                activity.viewPager.showPage(1, true);
                break;
            case R.id.cloud_google:
                // The progress dialog stays up until a callback reports success or an error.
                activity.showProgressDialog(null);
                OAuthService service = OAuthFactory.getService(AuthServiceType.GOOGLE);
                service.setHost(activity.serviceConfig.getHost());
                service.setSignInInProgress(true);
                // This fragment is the callback, so the outcome arrives in onConnected or onError.
                service.connect(activity, this);
                break;
            case R.id.cloud_sign_in:
                activity.hideKeyboard();
                activity.showProgressDialog(null);
                // The email is trimmed, but the password is sent exactly as typed.
                final String email = emailInput.getText().toString().trim();
                final String password = passwordInput.getText().toString();
                // The inputs and the configuration are read on the UI thread before the worker
                // starts, because views must not be touched from another thread.
                final ServiceConfiguration config = activity.serviceConfig;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String token = ProtostyleServerUtil.getAuthenticationToken(email, password,
                                    String.format(SIGN_IN_URL_FORMAT, config.getHost()));
                            // A null token is turned into the generic server error, so it takes
                            // the same error path as a thrown exception.
                            if (token == null) {
                                throw new Exception(activity.getString(R.string.server_error));
                            }
                            signedIn(activity, email, token, AccountConstants.AUTH_TYPE_PASSWORD, config);
                        } catch (Exception e) {
                            // The worker cannot touch the UI, so the error goes to the activity's
                            // handler; an exception with no message falls back to its toString.
                            SignInActivity.getUiHandler(activity).obtainMessage(SignInHandler.MSG_ERROR,
                                    e.getMessage() != null ? e.getMessage() : e.toString()).sendToTarget();
                        }
                    }
                }).start();
                break;
        }
    }

    /**
     * Hands the account to the activity, which stores it and finishes.
     */
    private static void signedIn(SignInActivity activity, String name, String token, String authType,
                                 ServiceConfiguration config) {
        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AccountConstants.ACCOUNT_TYPE);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, token);
        intent.putExtra(AccountConstants.AUTH_TYPE, authType);
        // The configuration travels as JSON so that it can be stored with the account.
        intent.putExtra(AccountConstants.SERVICE_CONFIGURATION, config.toJSON());
        // Going through the handler lets this be called from the worker thread as well as from the
        // OAuth callbacks.
        SignInActivity.getUiHandler(activity).obtainMessage(SignInHandler.MSG_SIGNED_IN, intent)
                .sendToTarget();
    }

    // Google sign-in: its service reports here, and its screens answer through onActivityResult

    @Override
    public void onConnected() {
        SignInActivity activity = (SignInActivity) getActivity();
        OAuthService service = OAuthFactory.getService(AuthServiceType.GOOGLE);
        // Once connected, the shared service holds the Google account name and its token.
        signedIn(activity, service.getAccountName(), service.getToken(), AccountConstants.AUTH_TYPE_OAUTH,
                activity.serviceConfig);
    }

    @Override
    public void onRevoked() {
    }

    @Override
    public void onError(Exception exception) {
        SignInActivity activity = (SignInActivity) getActivity();
        // The exception's message is used if there is one; otherwise the generic server error is
        // shown.
        CharSequence message = exception != null && exception.getMessage() != null
                ? exception.getMessage() : activity.getText(R.string.server_error);
        SignInActivity.getUiHandler(activity).obtainMessage(SignInHandler.MSG_ERROR, message).sendToTarget();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        OAuthService service = OAuthFactory.getService(AuthServiceType.GOOGLE);
        // Every result clears the service's intent-in-progress flag, whatever the outcome.
        service.setIntentInProgress(false);
        // A cancelled or failed screen only closes the progress dialog; no error is shown.
        if (resultCode != Activity.RESULT_OK) {
            SignInActivity activity = (SignInActivity) getActivity();
            activity.dismissProgressDialog(activity.getProgressDialog());
        } else if (requestCode == AccountConstants.REQ_OAUTH_ADDITIONAL_PERMISSIONS) {
            // After extra permissions are granted, the service finishes its connection; any other
            // successful result retries connect.
            service.onPostConnection();
        } else {
            service.connect(getActivity(), this);
        }
    }
}
