/*
 * Collects a passcode for a server URL passed in the launching intent, and runs a VerificationTask
 * for it on a single background thread. onCreate builds a ResultHandler on the main looper and
 * gives the password watcher and the cancel and continue listeners this activity; those helpers
 * reach its private state through the static accessors below. The continue button is enabled and
 * fully opaque only while the field holds text. The result stays RESULT_CANCELED unless another
 * setResult replaces it, and onPause stops any verification still running.
 */
package com.ixletec.ixletec.player.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.ixletec.ixletec.R;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdHocPasswordActivity extends Activity {

    public static String urlExtraKey = "url";

    public static String passcodeExtraKey = "adhoc_passcode";

    private EditText passwordField;

    private URL serverUrl;

    private View continueButton;

    private Handler handler;

    private View rotatingRing;

    private Animation rotateAnimation;

    private ExecutorService executor;

    // *********************************************************************************************
    // * Accessors for the listeners and the verification task
    // *********************************************************************************************

    public static void startVerification(AdHocPasswordActivity activity) {
        // Both inputs are locked while the task runs so the passcode cannot change under it;
        // onResume unlocks the field and recomputes the button from the text.
        activity.passwordField.setEnabled(false);
        activity.continueButton.setEnabled(false);

        // Each start gets a new single-thread executor; onPause shuts it down and clears the
        // field, so the null check there also covers a pause with no verification started.
        activity.executor = Executors.newFixedThreadPool(1);
        activity.executor.execute(new VerificationTask(activity));
    }

    public static EditText getPasswordField(AdHocPasswordActivity activity) {
        return activity.passwordField;
    }

    public static Handler getHandler(AdHocPasswordActivity activity) {
        return activity.handler;
    }

    public static void refreshContinueButton(AdHocPasswordActivity activity) {
        activity.updateContinueButton();
    }

    public static URL getServerUrl(AdHocPasswordActivity activity) {
        return activity.serverUrl;
    }

    // *********************************************************************************************
    // * Activity Lifecycle
    // *********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so these come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        this.handler = new ResultHandler(this, getMainLooper());

        setContentView(R.layout.adhoc_password);
        // Set first so that leaving the screen without another setResult reports a cancel.
        setResult(RESULT_CANCELED);

        passwordField = (EditText) findViewById(R.id.adhoc_password);

        passwordField.addTextChangedListener(new PasswordWatcher(this));

        View cancelButton = findViewById(R.id.adhoc_cancel);
        cancelButton.setOnClickListener(new CancelClickListener(this));

        continueButton = findViewById(R.id.adhoc_continue);
        continueButton.setOnClickListener(new ContinueClickListener(this));

        // Stays null when the launching intent has no extra under urlExtraKey.
        this.serverUrl = (URL) getIntent().getSerializableExtra(urlExtraKey);

        this.rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        this.rotatingRing = findViewById(R.id.rotating_color_ring);
    }

    private void updateContinueButton() {
        // Example: an empty field gives false, so the button is disabled at alpha 0.5; one typed
        // character enables it at alpha 1.0.
        boolean hasPasscode = passwordField.getText().length() > 0;
        this.continueButton.setEnabled(hasPasscode);
        this.continueButton.setAlpha(hasPasscode ? 1.0f : 0.5f);
    }

    @Override
    protected void onResume() {
        this.passwordField.setEnabled(true);
        this.rotatingRing.startAnimation(rotateAnimation);
        this.updateContinueButton();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (executor != null) {
            // shutdownNow interrupts a running task; clearing the field lets a later start create
            // a fresh executor.
            executor.shutdownNow();
            executor = null;
        }
        this.rotateAnimation.cancel();
        super.onPause();
    }
}
