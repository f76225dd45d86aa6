/*
 * Local session with a fixed id, no host, and automatic login always on.
 */
package com.ixletec.protostyle.session;

public class USBSession extends LocalSession {

	public static String ACCOUNT_ID = "ixletec@usb";

	public USBSession() {
		this.setId(ACCOUNT_ID);
		this.setHost(null);
	}

	public boolean isAutoLogin() {
		return true;
	}
}
