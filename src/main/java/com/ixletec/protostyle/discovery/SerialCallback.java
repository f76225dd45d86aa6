package com.ixletec.protostyle.discovery;

/**
 * Callback for handling serial communication messages.
 * 
 */
public interface SerialCallback {

    /**
     * This method is called whenever a message has been received from the
     * connected device.
     * 
     * @param message
     *            the received message from the device
     */
    public void onMessageReceived(SerialMessage message);

    /**
     * This method is called whenever a serial communication timeout occurs.
     */
    public void onTimeout();
}
