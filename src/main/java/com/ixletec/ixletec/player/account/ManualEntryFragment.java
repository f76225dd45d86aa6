/*
 * Collects the host and port for pairing with a desktop, typed or taken from a scan whose text
 * holds an IPv4 address and port. A scan that arrives before the view exists waits in
 * pendingScanResult and is applied in onViewCreated. Connect checks both fields together against
 * ADDRESS_PATTERN. A match is built into a target and passed to the activity's UI handler to pair;
 * anything else shows a hint toast.
 */
package com.ixletec.ixletec.player.account;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentResult;
import com.ixletec.ixletec.R;
import com.ixletec.protostyle.discovery.NetworkConnectionTarget;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page 3: the address and port that the desktop app shows, typed or scanned, to pair with it.
 */
public class ManualEntryFragment extends Fragment implements View.OnClickListener {

    /** An IPv4 address and a port, as the desktop app shows them: group 1 host, group 2 port. */
    public static final Pattern ADDRESS_PATTERN = Pattern.compile("(\\d{1,3}(?:\\.\\d{1,3}){3}):(\\d{1,5})");

    /**
     * Null until onCreateView runs.
     */
    public EditText hostInput;

    public EditText portInput;

    /** A scan that came before the inputs existed. */
    public IntentResult pendingScanResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_in_manual, container, false);
        hostInput = (EditText) view.findViewById(R.id.manual_host);
        portInput = (EditText) view.findViewById(R.id.manual_port);
        view.findViewById(R.id.manual_connect).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingScanResult != null) {
            // Applied once the inputs exist, then cleared so a later view creation does not apply
            // it again.
            applyScanResult(pendingScanResult);
            pendingScanResult = null;
        }
    }

    /**
     * Fills host and port from a scanned "host:port".
     */
    public void applyScanResult(IntentResult result) {
        // find rather than matches, so the address may sit inside longer scanned text. Text with
        // no match leaves both fields unchanged.
        Matcher matcher = ADDRESS_PATTERN.matcher(result.getContents());
        if (matcher.find()) {
            hostInput.setText(matcher.group(1));
            portInput.setText(matcher.group(2));
        }
    }

    /**
     * Clears the entered address.
     */
    public void reset() {
        pendingScanResult = null;
        // If the fields do not exist yet, only the pending scan is dropped.
        if (hostInput != null && portInput != null) {
            hostInput.setText("");
            portInput.setText("");
        }
    }

    @Override
    public void onClick(View view) {
        // The two fields are joined with a colon and must match as a whole, so stray text in
        // either fails. The pattern checks only digit counts: one to three per part, one to five
        // for the port.
        String address = hostInput.getText().toString().trim() + ":" + portInput.getText().toString().trim();
        Matcher matcher = ADDRESS_PATTERN.matcher(address);
        NetworkConnectionTarget target = matcher.matches() ? NetworkConnectionTarget.build(address, address,
                matcher.group(1), Integer.parseInt(matcher.group(2)), null) : null;
        if (target == null) {
            Toast.makeText(getActivity(), R.string.manual_entry_message, Toast.LENGTH_LONG).show();
        } else {
            SignInActivity.getUiHandler((SignInActivity) getActivity()).pair(target);
        }
    }
}
