/*
 * Platforms, where toString gives the stored lowercase string, such as "android" for ANDROID.
 */
package com.ixletec.protostyle.logging.user;

public enum Platform {

	IOS("ios"),
	ANDROID("android");

	private String stringValue;

	Platform(String str) {
		stringValue = str;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
