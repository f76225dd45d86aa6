/*
 * Runs the sign-in screen: a paged view with a left tab for QR sign-in and a right tab for direct
 * entry, and the step that turns account data into an Android account entry. Pages are shown by
 * index through CustomViewPager, with fragments held by SignInPagerAdapter; page 3 is
 * ManualEntryFragment and the page 2 fragment receives the OAuth results. A QR scan returns
 * through onActivityResult and goes either to MainActivity or, while page 3 is showing, into
 * pendingScanResult for onResume to hand to the manual entry fragment. handleAccountData and
 * finishWithAccount decrypt a stored token, fill an intent and call completeSignIn, which creates
 * or replaces the account, stores encrypted tokens and finishes with RESULT_OK.
 */
package com.ixletec.ixletec.player.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.MainActivity;
import com.ixletec.ixletec.player.widget.CustomViewPager;

import java.lang.ref.WeakReference;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ixletec.ixletec.player.BaseActivity;
import com.ixletec.protostyle.IxletecHost;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.account.AccountConstants;
import com.ixletec.protostyle.account.AccountUtil;
import com.ixletec.protostyle.account.ServiceConfiguration;
import com.ixletec.protostyle.session.BluetoothSession;
import com.ixletec.protostyle.session.LocalSession;
import com.ixletec.protostyle.session.USBSession;
import com.ixletec.protostyle.util.ArrayUtil;
import com.ixletec.protostyle.util.CryptoUtil;
import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.ProtostyleLog;

/*
 * Activity that manages the Ixletec Sign-in.
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag for the ProtostyleLog lines written by the static account handlers.
     */
    private static final String logTag = SignInActivity.class.getSimpleName();

    public static String accountTypeExtraKey = "account-type";

    public static String authTokenTypeExtraKey = "auth-token-type";

    public static String newAccountExtraKey = "new-account";

    public static String emailExtraKey = "email";

    public static String passwordExtraKey = "password";

    public static String errorExtraKey = "error";

    /**
     * Public so the pages can read it; onCreate parses it from the launching intent and
     * setServiceConfig or assignServiceConfig can replace it later.
     */
    public ServiceConfiguration serviceConfig;

    public CustomViewPager viewPager;

    public View qrCodeView;

    public View desktopView;

    private AccountManager accountManager;

    private SignInHandler uiHandler;

    /**
     * Set in onActivityResult only when page 3 is showing, then consumed and cleared in onResume.
     */
    private IntentResult pendingScanResult;

    /**
     * Held weakly so this activity does not keep a dialog alive; showProgressDialog reads it to
     * avoid showing a second dialog.
     */
    private WeakReference<ProgressDialog> progressDialogRef;

    private SignInPagerAdapter pagerAdapter;

    private View loginTabLeft;

    private View loginTabRight;

    // *********************************************************************************************
    // * Accessors for the handler and the pages
    // *********************************************************************************************

    public static SignInHandler getUiHandler(SignInActivity activity) {
        return activity.uiHandler;
    }

    /**
     * Unlike setServiceConfig, this stores the value as given, with no default for null and no
     * write back into the intent, and returns it for chaining.
     */
    public static ServiceConfiguration assignServiceConfig(SignInActivity activity, ServiceConfiguration config) {
        activity.serviceConfig = config;
        return config;
    }

    public static CustomViewPager getViewPager(SignInActivity activity) {
        return activity.viewPager;
    }

    public static void resetPagerFragments(SignInActivity activity) {
        activity.resetFragments();
    }

    // *********************************************************************************************
    // * Activity Lifecycle
    // *********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.sign_in);

        accountManager = AccountManager.get(getBaseContext());
        uiHandler = new SignInHandler(this, getMainLooper());

        this.viewPager = (CustomViewPager) findViewById(R.id.pager);
        // The adapter also listens for page changes, so it sees every page switch.
        pagerAdapter = new SignInPagerAdapter(this, getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pagerAdapter);

        // Get the clickable views to show/hide
        this.qrCodeView = findViewById(R.id.qr_code_clickable);
        this.desktopView = findViewById(R.id.direct_desktop_clickable);
        this.qrCodeView.setOnClickListener(this);
        this.desktopView.setOnClickListener(this);

        String configurationString = getIntent().getStringExtra("service-configuration");
        // The configuration travels as JSON under "service-configuration"; setServiceConfig writes
        // it back under the same key.
        serviceConfig = ServiceConfiguration.fromJSON(configurationString, true);

        // Set up the login tabs
        loginTabLeft = findViewById(R.id.login_tab_left);
        loginTabRight = findViewById(R.id.login_tab_right);
        // This first highlight is redone by the start branch below, which picks the tab again.
        selectTab(loginTabLeft, loginTabRight);
        loginTabLeft.setOnClickListener(this);
        loginTabRight.setOnClickListener(this);

        // Figure out where to start
        String email = getIntent().getStringExtra(emailExtraKey);
        // Example: a null email or any of the three session account IDs gives false, so the screen
        // opens on page 0 with the right tab active; any other email opens the QR page with the
        // left tab active.
        boolean customAccount = email != null
                && !BluetoothSession.ACCOUNT_ID.equals(email)
                && !USBSession.ACCOUNT_ID.equals(email)
                && !LocalSession.ACCOUNT_ID.equals(email);

        // An account name outside the known ones starts on the QR page
        if (customAccount) {
            selectTab(loginTabLeft, loginTabRight);
            showQrLogin();
        } else {
            // Otherwise, start on the first page
            selectTab(loginTabRight, loginTabLeft);
            // False so the first page appears without a slide animation.
            showDirectLogin(false);
        }
    }

    public final void setServiceConfig(ServiceConfiguration config) {
        if (config == null) {
            // A null config falls back to the default Ixletec configuration, so toJSON below
            // always has an object.
            config = ServiceConfiguration.getDefaultIxletecConfiguration();
        }

        this.serviceConfig = config;
        getIntent().putExtra("service-configuration", serviceConfig.toJSON());
    }

    /**
     * Expects at least two views: the first becomes the active tab at full opacity, the second is
     * dimmed to 0.2 with the inactive background.
     */
    private static void selectTab(View... views) {
        views[0].setAlpha(1);
        views[0].setBackgroundResource(R.drawable.login_tab);
        for (int i = 1; i < 2; i++) {
            views[1].setAlpha(0.2f);
            views[1].setBackgroundResource(R.drawable.login_tab_inactive);
        }
    }

    @Override
    protected void onResume() {
        // The Protostyle app context is set only when none exists yet, and before super.onResume
        // runs.
        if (Protostyle.getAppContext() == null) {
            Protostyle.setAppContext(this);
        }

        super.onResume();

        if (pendingScanResult != null) {
            // Give the manual entry input screen the values from the QR scan
            ManualEntryFragment fragment = (ManualEntryFragment) pagerAdapter.fragments[3];
            IntentResult scanResult = pendingScanResult;
            if (scanResult != null) {
                // Contents that do not match ADDRESS_PATTERN raise a toast and are dropped; a
                // match is applied at once when both host and port inputs exist, and otherwise
                // parked on the fragment.
                if (!ManualEntryFragment.ADDRESS_PATTERN.matcher(scanResult.getContents()).find()) {
                    if (Protostyle.getAppContext() != null) {
                        Toast.makeText(Protostyle.getAppContext(),
                                R.string.please_scan_a_ixletec_studio_ip_and_port_toast,
                                Toast.LENGTH_LONG).show();
                    }
                } else if (fragment.hostInput != null && fragment.portInput != null) {
                    fragment.applyScanResult(scanResult);
                } else {
                    // Keep the result until the fragment can take it
                    fragment.pendingScanResult = scanResult;
                }
            }
            // Cleared in every case so one scan is handled at most once.
            pendingScanResult = null;
        }
    }

    // *********************************************************************************************
    // * Ixletec Login Screen Listeners
    // *********************************************************************************************

    @Override
    public void onClick(View view) {
        // Tab clicks change both highlight and page; the QR clickable starts the ZXing scanner,
        // whose result arrives in onActivityResult under IntentIntegrator.REQUEST_CODE.
        switch (view.getId()) {
            case R.id.login_tab_left:
                selectTab(loginTabLeft, loginTabRight);
                showQrLogin();
                break;
            case R.id.login_tab_right:
                selectTab(loginTabRight, loginTabLeft);
                showDirectLogin(true);
                break;
            case R.id.qr_code_clickable:
                IntentIntegrator scanner = new IntentIntegrator(this);
                scanner.initiateScan(IntentIntegrator.QR_CODE_TYPES);
                break;
            case R.id.direct_desktop_clickable:
                showDirectDesktop();
                break;
        }
    }

    /**
     * Show the first page and offer the desktop entry.
     */
    public final void showDirectLogin(boolean animate) {
        hideKeyboard();
        // Page 0 offers the desktop entry and hides the QR link; showDirectDesktop and showQrLogin
        // do the reverse.
        viewPager.showPage(0, animate);

        qrCodeView.setVisibility(View.GONE);
        desktopView.setVisibility(View.VISIBLE);
    }

    /**
     * Show the desktop address entry page.
     */
    public final void showDirectDesktop() {
        hideKeyboard();

        desktopView.setVisibility(View.GONE);
        qrCodeView.setVisibility(View.VISIBLE);

        // Page 3 is the manual address entry; pressing back here returns to page 0 and resets the
        // fragments.
        viewPager.showPage(3, false);
    }

    /**
     * Show the QR page.
     */
    public final void showQrLogin() {
        hideKeyboard();

        viewPager.showPage(2, true);

        desktopView.setVisibility(View.GONE);
        qrCodeView.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the soft keyboard.
     */
    public final void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token comes from the focused view, so with nothing focused no keyboard is
            // hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();

        // Back depends on the page: page 2 on a non-production host steps to page 1, pages 3 and 4
        // step back inside the pager, and every other case uses the default back behavior.
        switch (viewPager.getCurrentItem()) {
            case 2:
                // Example: a host equal to the production domain in any letter case skips this
                // branch and falls through to default, so back leaves the activity.
                if (!IxletecHost.PRODUCTION.getDomain().equalsIgnoreCase(serviceConfig.getHost())) {
                    viewPager.showPage(1, true);
                    break;
                }
                // otherwise, continue to the default behavior
            default:
                super.onBackPressed();
                break;
            case 3:
                // Head back to the first page
                showDirectLogin(false);
                // Fragments 0 and 3 are reset so input typed before leaving does not remain.
                resetFragments();
                break;
            case 4:
                // Head back to the previous page
                viewPager.showPage(viewPager.getPreviousItem(), false);
                desktopView.setVisibility(View.VISIBLE);
                resetFragments();
                break;
        }
    }

    // *********************************************************************************************
    // * Activity Results
    // *********************************************************************************************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The OAuth sign-in requests go to the page 2 fragment. A scan taken while page 3 is
        // showing is deferred to onResume. Any other scan is handed to MainActivity.
        if (requestCode == AccountConstants.REQ_SIGNUP
                && resultCode == Activity.RESULT_OK) {
            // Only a successful signup completes here; a failed signup result matches none of the
            // branches below and goes to super.
            completeSignIn(intent);
        } else if ((requestCode == AccountConstants.REQ_OAUTH_SIGN_IN)
                || (requestCode == AccountConstants.REQ_OAUTH_ADDITIONAL_PERMISSIONS)) {
            // The fragment can be null when the adapter has not created page 2 yet, and then the
            // result is ignored.
            Fragment fragment = pagerAdapter.fragments[2];
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, intent);
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // Result of the barcode scanner
            pendingScanResult = null;
            // A cancelled scan or a missing intent leaves pendingScanResult null, so onResume does
            // nothing.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                        intent);

                if (result != null) {
                    // handle the scanned link
                    if (viewPager.getCurrentItem() == 3) {
                        // Page 3 cannot take the scan from here; onResume, which follows the
                        // return from the scanner, routes it to the manual entry fragment.
                        pendingScanResult = result;
                    } else {
                        MainActivity.handleScannedLink(this, result);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    // *********************************************************************************************
    // * Sign-In Progress Dialog
    // *********************************************************************************************

    public final void showProgressDialog(final DialogInterface.OnCancelListener listener) {
        // While the last dialog is still showing the call returns early, so repeated calls show at
        // most one dialog.
        if (progressDialogRef != null) {
            ProgressDialog existingProgressDialog = progressDialogRef.get();
            if (existingProgressDialog != null && existingProgressDialog.isShowing()) {
                return;
            }
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialogRef = new WeakReference<ProgressDialog>(progressDialog);

        progressDialog.setTitle(getText(R.string.sign_in_title));
        progressDialog.setMessage(getText(R.string.sign_in_default_message));
        progressDialog.setIndeterminate(true);

        // With a null listener the dialog keeps its default cancel behavior.
        if (listener != null) {
            progressDialog.setOnCancelListener(listener);
        }

        progressDialog.show();
    }

    /**
     * Null when no dialog was shown, after dismissProgressDialog, or once the dialog has been
     * collected.
     */
    public final ProgressDialog getProgressDialog() {
        ProgressDialog result = null;
        if (progressDialogRef != null) {
            result = progressDialogRef.get();
        }

        return result;
    }

    public final void dismissProgressDialog(final ProgressDialog progressDialog) {
        if (progressDialog == null) {
            return;
        }

        // Errors from dismiss are swallowed; the finally block always clears the reference, so the
        // next showProgressDialog creates a new dialog.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        } finally {
            this.progressDialogRef = null;
        }
    }

    /**
     * Assumes pages 0 and 3 are already created as WelcomeFragment and ManualEntryFragment.
     */
    private void resetFragments() {
        ((WelcomeFragment) pagerAdapter.fragments[0]).reset();
        ((ManualEntryFragment) pagerAdapter.fragments[3]).reset();
    }

    /**
     * Finish the sign-in by adding an account entry in the Android account manager, and finishing
     * this activity.
     */
    public final void completeSignIn(Intent intent) {
        // Account data that could not be read shows the error; no account is stored and the
        // sign-in stays open.
        if (intent.hasExtra(errorExtraKey)) {
            // Only the presence of the error extra is checked; the stored exception itself is not
            // read here.
            uiHandler.obtainMessage(SignInHandler.MSG_ERROR,
                    getString(R.string.authentication_generic_error)).sendToTarget();
            return;
        }
        // Name, type and tokens come from the result intent, while the new-account flag and token
        // type come from the launching intent.
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        Account account = new Account(accountName, accountType);

        // Determine whether this is a new account or if it's updating an account
        boolean isNewAccount = getIntent().getBooleanExtra(newAccountExtraKey, false);
        String configurationString = intent.getStringExtra("service-configuration");
        // This host is compared with the one stored for the existing account to decide whether it
        // must be replaced.
        String serverHost = ServiceConfiguration.fromJSON(configurationString, true).getHost();

        // Only the first account of this type is compared below. Example: an existing account with
        // the same name but a different host is removed, the checklist is reset, and the data is
        // added as a new account.
        Account[] existingAccounts = accountManager.getAccountsByType(account.type);
        if (ArrayUtil.isEmpty(existingAccounts)) {
            // No account of this type exists yet
            isNewAccount = true;
        }

        // Replace an existing account that belongs to another name or server
        if (!isNewAccount && !ArrayUtil.isEmpty(existingAccounts)) {
            Account existingAccount = existingAccounts[0];
            if (!account.name.equals(existingAccount.name)
                    || !ObjectUtil.areEqual(serverHost,
                            AccountUtil.getHost(accountManager, existingAccount))) {
                // Remove the old account and start over. removeAccountExplicitly is done before
                // the same name is added again below; removeAccount finishes only later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    accountManager.removeAccountExplicitly(existingAccount);
                } else {
                    accountManager.removeAccount(existingAccount, null, null);
                }
                AccountState.getInstance().checklist.reset();
                isNewAccount = true;
            }
        }

        Bundle result = new Bundle();

        // A new account gets its login method and configuration as user data, and the same bundle
        // is passed to addAccountExplicitly.
        if (isNewAccount) {
            String loginType = intent.getStringExtra("auth-type");
            if (loginType != null) {
                // Save the login method that was used with this account
                accountManager.setUserData(account, "auth-type", loginType);
                result.putString("auth-type", loginType);
            }

            // Save the server that these credentials are for
            accountManager.setUserData(account, "service-configuration", configurationString);
            result.putString("service-configuration", configurationString);

            // Save the account info into the account manager
            accountManager.addAccountExplicitly(account, null, result);
        } else {
            // Save the server that these credentials are for
            String currentConfigurationString = accountManager.getUserData(
                    account, "service-configuration"
            );
            // An existing account keeps its stored configuration; the incoming one is written only
            // when none is stored.
            if (currentConfigurationString == null) {
                accountManager.setUserData(account, "service-configuration", configurationString);
            }
        }

        String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

        String localAuthToken = intent.getStringExtra("local_authtoken");
        String authTokenType = getIntent().getStringExtra(authTokenTypeExtraKey);
        // Example: finishWithAccount with a password login sets both tokens to the same value, and
        // handleAccountData sets no KEY_AUTHTOKEN, so both take the else branch and also store the
        // uuid; only a distinct KEY_AUTHTOKEN takes this branch, storing no local token or uuid.
        if (authToken != null && !ObjectUtil.areEqual(authToken, localAuthToken)) {
            accountManager.setAuthToken(account, authTokenType, encrypt(authToken));
        } else {
            if (localAuthToken != null) {
                accountManager.setUserData(account, "local_authtoken", encrypt(localAuthToken));
                accountManager.setAuthToken(account, authTokenType, encrypt(localAuthToken));
            }

            String uuid = intent.getStringExtra("local_uuid");
            if (!TextUtils.isEmpty(uuid)) {
                accountManager.setUserData(account, "local_uuid", uuid);
            }
        }

        // Return the resulting intent and finish the activity
        authenticatorResult = intent.getExtras();
        // The incoming intent is returned as the result and its extras are kept as
        // authenticatorResult, then the screen finishes.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Tokens are stored encrypted, as AccountUtil reads them back.
     */
    private String encrypt(String token) {
        // Uses the same secret as the decrypt calls in handleAccountData and finishWithAccount.
        return CryptoUtil.encrypt(this, token, AccountConstants.AUTH_KEY_SECRET.toCharArray());
    }

    // *********************************************************************************************
    // * Handle the different account credentials
    // *********************************************************************************************

    public static void handleAccountData(SignInActivity activity, AccountData account) {
        if (account == null) {
            // A null account is only logged; completeSignIn is not called and the screen stays
            // open.
            ProtostyleLog.i(logTag, "Account data was null");
            return;
        }

        Bundle data = new Bundle();

        try {
            // Name and type are set before decryption, so they are still present if decryption
            // throws. In that case the error is passed on and completeSignIn shows it, storing no
            // account.
            data.putString(AccountManager.KEY_ACCOUNT_NAME, BluetoothSession.ACCOUNT_ID);
            data.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.ixletec");

            // Decrypt the token
            String authToken = CryptoUtil.decrypt(
                    activity, account.encryptedToken, AccountConstants.AUTH_KEY_SECRET.toCharArray()
            );

            // No KEY_AUTHTOKEN is set on this path, so completeSignIn stores this token through
            // its local branch with the Bluetooth configuration.
            data.putString("local_authtoken", authToken);
            data.putString(
                    "service-configuration",
                    ServiceConfiguration.getDefaultBluetoothConfiguration().toJSON()
            );
            data.putString("local_uuid", account.uuid);
        } catch (Exception e) {
            // Any failure from decryption or the configuration is carried to completeSignIn as the
            // error extra.
            data.putSerializable(errorExtraKey, e);
        }

        Intent intent = new Intent();
        intent.putExtras(data);
        activity.completeSignIn(intent);
    }

    public static void finishWithAccount(SignInActivity signInActivity, AccountData data,
                                          boolean passwordLogin) {
        if (data == null) {
            ProtostyleLog.i(logTag, "Account data was null");
            return;
        }

        // Put these in the intent to return to the Android Account Manager
        Bundle intentInfo = new Bundle();

        try {
            // A password login signs in under the USB session account, any other login under the
            // local session account.
            String accountName = USBSession.ACCOUNT_ID;
            if (!passwordLogin) {
                accountName = LocalSession.ACCOUNT_ID;
            }
            intentInfo.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            intentInfo.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.ixletec");

            // Decrypt the token
            String authToken = CryptoUtil.decrypt(
                    signInActivity, data.encryptedToken, AccountConstants.AUTH_KEY_SECRET.toCharArray()
            );

            if (passwordLogin) {
                // Here KEY_AUTHTOKEN equals the local token, so completeSignIn still takes its
                // local branch and also stores the uuid.
                intentInfo.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            }
            intentInfo.putString("local_authtoken", authToken);

            intentInfo.putString(
                    "service-configuration",
                    ServiceConfiguration.createLocalConfiguration(
                            String.format("%s:%d", data.host, Integer.valueOf(data.port))
                    ).toJSON()
            );
            intentInfo.putString("local_uuid", data.uuid);
        } catch (Exception e) {
            // A failure leaves name and type in place and adds the error, so completeSignIn shows
            // the error and stores no account.
            intentInfo.putSerializable(errorExtraKey, e);
        }

        Intent intent = new Intent();
        intent.putExtras(intentInfo);
        signInActivity.completeSignIn(intent);
    }
}
