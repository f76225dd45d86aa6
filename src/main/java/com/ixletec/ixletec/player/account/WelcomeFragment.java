/*
 * Lists desktops reported by three discovery sources (network service discovery, Bluetooth and
 * USB) and starts pairing when one is tapped. Discovery runs only between onResume and onPause,
 * where the fragment registers and unregisters itself as a listener on each source. Listener calls
 * may come from other threads, so every list change is posted to the main looper. A tap passes the
 * chosen target to the activity's SignInHandler.
 */
package com.ixletec.ixletec.player.account;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixletec.ixletec.R;
import com.ixletec.protostyle.discovery.BluetoothHelper;
import com.ixletec.protostyle.discovery.ConnectionTarget;
import com.ixletec.protostyle.discovery.DiscoveryListener;
import com.ixletec.protostyle.discovery.NsdHelper;
import com.ixletec.protostyle.discovery.USBHelper;

/**
 * Page 0: lists the desktops found on the network, over Bluetooth (paired devices) and over USB
 * while the page is shown, each with its additional info. Tapping one pairs with it.
 */
public class WelcomeFragment extends Fragment implements DiscoveryListener,
        AdapterView.OnItemClickListener {

    /** Discovery reports on other threads; the list changes on the main thread. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ArrayAdapter<ConnectionTarget> targets;

    private NsdHelper nsdHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_in_welcome, container, false);
        // Two-line rows: the target's name on top and its additional info below, set over the text
        // the adapter's default would show.
        targets = new ArrayAdapter<ConnectionTarget>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).getAdditionalInfo());
                return row;
            }
        };
        ListView list = (ListView) view.findViewById(R.id.welcome_desktops);
        // The empty view shows while no desktop has been found.
        list.setEmptyView(view.findViewById(R.id.welcome_empty));
        list.setAdapter(targets);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new NsdHelper is made on each resume, and onPause tears this one down, so the two
        // calls must stay paired.
        nsdHelper = new NsdHelper(getActivity());
        nsdHelper.addDiscoveryListener(this);
        nsdHelper.initializeNsd();
        // From Android 12 the paired devices are read only with the Bluetooth permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || getActivity().checkSelfPermission(
                Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            // Without the permission on those versions, Bluetooth targets are not listed; network
            // and USB discovery still run.
            BluetoothHelper.getInstance().addDiscoveryListener(this);
            BluetoothHelper.getInstance().startBluetoothDiscovery(getActivity(), true);
        }
        USBHelper.getInstance().addDiscoveryListener(this);
        USBHelper.getInstance().startUSBDiscovery(getActivity());
    }

    @Override
    public void onPause() {
        // Mirrors onResume so no listener keeps reporting into a paused page.
        nsdHelper.tearDown();
        BluetoothHelper.getInstance().removeDiscoveryListener(this);
        BluetoothHelper.getInstance().stopBluetoothDiscovery(getActivity());
        USBHelper.getInstance().removeDiscoveryListener(this);
        USBHelper.getInstance().stopUSBDiscovery(getActivity());
        super.onPause();
    }

    /**
     * Stops a pairing started here.
     */
    public void reset() {
        SignInActivity activity = (SignInActivity) getActivity();
        if (activity != null) {
            // Cancels through the activity's SignInHandler, which holds the pairing in progress;
            // nothing happens once the fragment has no activity.
            SignInActivity.getUiHandler(activity).cancelPairing();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The handler shows the approval page and connects to the tapped target.
        SignInActivity.getUiHandler((SignInActivity) getActivity()).pair(targets.getItem(position));
    }

    @Override
    public void onTargetAdded(final ConnectionTarget target) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // targets is null until onCreateView has built the adapter; getPosition compares
                // with equals, so a target reported twice is listed once.
                if (targets != null && targets.getPosition(target) < 0) {
                    targets.add(target);
                }
            }
        });
    }

    @Override
    public void onTargetRemoved(final ConnectionTarget target) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (targets != null) {
                    targets.remove(target);
                }
            }
        });
    }

    @Override
    public void onTargetUpdated(ConnectionTarget target) {
        // Both calls post in order to the same looper, so the old entry goes before the new one is
        // added, and the updated target ends up at the bottom of the list.
        onTargetRemoved(target);
        onTargetAdded(target);
    }

    @Override
    public void onDiscoveryStarted(ConnectionTarget.TargetType forType) {
    }

    @Override
    public void onDiscoveryEnded(ConnectionTarget.TargetType forType) {
    }
}
