/*
 * Screen event names, where toString returns the stored string "loadScreen", not the constant
 * name.
 */
package com.ixletec.protostyle.logging.user;

public enum ScreenEventName {

	LOAD_SCREEN("loadScreen");

	private String stringValue;

	ScreenEventName(String str) {
		stringValue = str;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
