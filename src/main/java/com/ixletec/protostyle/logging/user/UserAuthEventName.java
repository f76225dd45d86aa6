/*
 * Auth event names, where toString returns "logIn" or "logOut", not the constant names.
 */
package com.ixletec.protostyle.logging.user;

public enum UserAuthEventName {

	LOG_IN("logIn"),
	LOG_OUT("logOut");

	private String stringValue;

	UserAuthEventName(String str) {
		stringValue = str;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
