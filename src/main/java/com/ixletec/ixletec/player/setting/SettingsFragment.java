package com.ixletec.ixletec.player.setting;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ixletec.ixletec.R;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;

/**
 * The player's settings (xml/preferences). Downsampling and polling take effect at once.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference(SettingsActivity.downsampleBitmapsKey).setOnPreferenceChangeListener(this);
        findPreference(SettingsActivity.pollKey).setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean on = Boolean.TRUE.equals(newValue);
        if (SettingsActivity.downsampleBitmapsKey.equals(preference.getKey())) {
            Protostyle.getInstance().setDownsamplingEnabled(on);
        } else {
            Session session = SessionManager.getAuthenticatedSession();
            if (session != null) {
                session.setPollingEnabled(on);
            }
        }
        return true;
    }
}
