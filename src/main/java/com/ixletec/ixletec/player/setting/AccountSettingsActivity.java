/*
 * Hosts the account settings fragment as the whole content view and keeps a weak reference to it,
 * so resetFragment can ask it to reset. When ActionBarMode.current() is non-null, the action bar
 * is hidden at creation and passed to ActionBarStyler on each resume.
 */
package com.ixletec.ixletec.player.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Activity that manages the account settings page.
 */
public class AccountSettingsActivity extends Activity {
    /**
     * Being weak, this does not keep the fragment alive, and resetFragment quietly does nothing
     * once it is cleared.
     */
    private WeakReference<AccountSettingsFragment> fragmentRef;

    public static String cacheLimitEnabledKey = "cahce_limit_enabled_key";
    public static String cacheSizeLimitKey = "cache_size_limit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActionBarMode.current() != null) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

        // Using replace swaps out any fragment already in the content view, such as one restored
        // after recreation, so the reference below always tracks the new instance.
        AccountSettingsFragment fragment = new AccountSettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
        // The commit only schedules the transaction, so the fragment may not be attached yet when
        // resetFragment first reaches it.
        fragmentRef = new WeakReference<AccountSettingsFragment>(fragment);
    }

    public final void resetFragment() {
        // The reference is null until onCreate has run.
        if (fragmentRef != null) {
            AccountSettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.reset();
            }
        }
    }

    @Override
    protected void onResume() {
        if (ActionBarMode.current() != null) {
            ActionBarStyler.apply(getActionBar());
        }
        super.onResume();
    }
}
