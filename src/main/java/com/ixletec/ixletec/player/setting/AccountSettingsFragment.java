package com.ixletec.ixletec.player.setting;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.ixletec.ixletec.R;

/**
 * The account settings (xml/account_settings): the cache limit and clearing the cache.
 */
public class AccountSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.account_settings);
    }

    /**
     * Builds the preferences again, so that their summaries show the cache as it is now.
     */
    public void reset() {
        getPreferenceScreen().removeAll();
        addPreferencesFromResource(R.xml.account_settings);
    }
}
