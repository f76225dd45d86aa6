/*
 * The fragment listens for changes on two switch preferences and handles taps on the account,
 * log-out and revoke rows itself. Every other row falls through to the default handling.
 */
package com.ixletec.ixletec.player.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.ixletec.ixletec.R;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.session.OAuthSession;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;

/**
 * The player's settings (xml/preferences). Downsampling and polling take effect at once. Log out
 * (and revoke, for a Google sign-in) removes the signed-in session as the user's own act, so the
 * start screen signs out without the authentication-failed toast.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Only these two preferences get this listener. So onPreferenceChange treats any key other
        // than downsampling as the polling switch.
        findPreference(SettingsActivity.downsampleBitmapsKey).setOnPreferenceChangeListener(this);
        findPreference(SettingsActivity.pollKey).setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Boolean.TRUE.equals turns a null or non-Boolean value into false instead of throwing.
        boolean on = Boolean.TRUE.equals(newValue);
        if (SettingsActivity.downsampleBitmapsKey.equals(preference.getKey())) {
            Protostyle.getInstance().setDownsamplingEnabled(on);
        } else {
            // With no signed-in session there is nothing to poll. The change is still accepted and
            // saved.
            Session session = SessionManager.getAuthenticatedSession();
            if (session != null) {
                session.setPollingEnabled(on);
            }
        }
        // Returning true lets the preference store the new value.
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if (SettingsActivity.accountSettingsKey.equals(key)) {
            startActivity(new Intent(getActivity(), AccountSettingsActivity.class));
            return true;
        }
        if (SettingsActivity.logOutKey.equals(key) || SettingsActivity.revokeAndDisconnectKey.equals(key)) {
            Session session = SessionManager.getAuthenticatedSession();
            if (session != null) {
                // Revoking applies only to an OAuthSession. Any other session on the revoke row is
                // just removed, as with log out.
                if (session instanceof OAuthSession && SettingsActivity.revokeAndDisconnectKey.equals(key)) {
                    ((OAuthSession) session).revokeAndDisconnect(null, true);
                }
                // This runs for both rows, after any revoke.
                SessionManager.removeSession(session, true);
            }
            // The tap is consumed even when no session was signed in.
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
