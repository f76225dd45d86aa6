package com.ixletec.protostyle.discovery;

import android.bluetooth.BluetoothDevice;

/**
 * Classes that implement this interface react to Bluetooth connections.
 * 
 */
public interface BluetoothSessionListener
{
    /**
     * Respond to a connection to a Bluetooth device.
     * 
     * @param device
     *            the remote device
     */
    public void onBluetoothConnected(BluetoothDevice device);
}
