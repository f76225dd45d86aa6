/*
 * Platforms, where toString returns the stored string "ios" or "android", not the constant name.
 */
package com.ixletec.protostyle.logging.system;

public enum PlayerSystemPlatform {

	IOS("ios"),
	ANDROID("android");

	private String stringValue;

	PlayerSystemPlatform(String str) {
		stringValue = str;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
