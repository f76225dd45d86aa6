package com.ixletec.protostyle.discovery;

/**
 * Callback interface to receive notifications from the discovery services.
 */
public interface DiscoveryListener {

    /**
     * forType names the discovery source. BluetoothHelper always passes BLUETOOTH.
     */
    public void onDiscoveryStarted(ConnectionTarget.TargetType forType);
    public void onDiscoveryEnded(ConnectionTarget.TargetType forType);

    public void onTargetAdded(ConnectionTarget target);
    public void onTargetRemoved(ConnectionTarget target);
    public void onTargetUpdated(ConnectionTarget target);
}
