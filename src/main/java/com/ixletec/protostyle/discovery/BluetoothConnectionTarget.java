package com.ixletec.protostyle.discovery;

import android.bluetooth.BluetoothDevice;

import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.R;
import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.ProtostyleLog;

/**
 * Connection target that represents a connection to a Bluetooth device
 *
 * * {@link BaseConnectionTarget#HOST_KEY} Is defined as the mac address of the Bluetooth device
 * * {@link BaseConnectionTarget#UUID_KEY} Is defined as the mac address of the Bluetooth device
 */
public class BluetoothConnectionTarget extends BaseConnectionTarget {

    private static final String TAG = BluetoothConnectionTarget.class.getSimpleName();

    // common attribute keys
    public static String HOST_KEY = "host";
    /**
     * These hold the same strings as the base class keys, so attributes are found under either
     * name.
     */
    public static String UUID_KEY = "uuid";

    /**
     * A null device yields null and a log line, not an exception.
     */
    static BluetoothConnectionTarget build(BluetoothDevice device) {
        return build(device, false);
    }

    static BluetoothConnectionTarget build(BluetoothDevice device, boolean isStudioDetected) {
        BluetoothConnectionTarget target = null;

        if (device != null) {
            // The device address is stored under both UUID_KEY and HOST_KEY.
            String uuid = device.getAddress();
            target = new BluetoothConnectionTarget(device, isStudioDetected);
            target.setAttribute(UUID_KEY, uuid);
            target.setAttribute(HOST_KEY, uuid);
        }
        else {
            ProtostyleLog.e(TAG, "Received a null BluetoothDevice");
        }

        return target;
    }

    private BluetoothDevice device;
    private boolean isStudioDetected;
    private BluetoothTargetConnector connector;

    /**
     * The device must be non-null because getName is called immediately. The app context must also
     * be available for the description string.
     */
    public BluetoothConnectionTarget(BluetoothDevice device, boolean isStudioDetected) {
        super(device.getName(), isStudioDetected ?
                Protostyle.getAppContext().getString(R.string.bt_studio_detected) :
                Protostyle.getAppContext().getString(R.string.bt_paired));
        this.device = device;
        this.isStudioDetected = isStudioDetected;
    }

    @Override
    public TargetType getType() {
        return TargetType.BLUETOOTH;
    }

    @Override
    public ConnectionTargetConnector getConnector() {
        // Created on first use and then reused, so repeated connects go through one connector and
        // its isConnecting flag.
        if (connector == null) {
            connector = new BluetoothTargetConnector(this);
        }

        return connector;
    }

    /**
     * Return the {@code BluetoothDevice} for this connection target
     * @return {@code BluetoothDevice}
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Returns true if Studio was detected for this connection target
     * @return true if Studio was detected
     */
    public boolean isStudioDetected() {
        return isStudioDetected;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BluetoothConnectionTarget) {
            BluetoothConnectionTarget other = (BluetoothConnectionTarget) o;
            // Equality uses only the address stored under UUID_KEY; name and description are
            // ignored. Objects of other types fall back to identity comparison.
            return ObjectUtil.areEqual(getAttribute(UUID_KEY), other.getAttribute(UUID_KEY));
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Consistent with equals. It requires UUID_KEY to be set, which build always does.
        return getAttribute(UUID_KEY).hashCode() * 17;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("name: ").append(getName());
        sb.append(", address: ").append(getAttribute(HOST_KEY));
        if (getAdditionalInfo() != null) {
            sb.append(", additional info: ").append(getAdditionalInfo());
        }

        return sb.toString();
    }
}
