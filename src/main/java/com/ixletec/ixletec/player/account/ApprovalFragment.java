/*
 * Shows a message naming the desktop that must approve this device; the name may be set before or
 * after the view exists.
 */
package com.ixletec.ixletec.player.account;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixletec.ixletec.R;

/**
 * Page 4: asks the user to accept this device on the desktop being paired.
 */
public class ApprovalFragment extends Fragment {

    /**
     * Empty until set, and kept so that a name given before onCreateView is shown once the view is
     * built.
     */
    private String targetName = "";

    private TextView message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_in_approval, container, false);
        message = (TextView) view.findViewById(R.id.approval_message);
        // Applies the stored name now that the text view exists.
        setTargetName(targetName);
        return view;
    }

    public void setTargetName(String name) {
        targetName = name;
        if (message != null) {
            message.setText(getString(R.string.approval_message, name));
        }
    }
}
