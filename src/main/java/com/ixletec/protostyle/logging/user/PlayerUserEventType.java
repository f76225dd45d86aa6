package com.ixletec.protostyle.logging.user;

/**
 * 
 * {@link Enum} for a {@link PlayerUserEvent} <i>eventType</i> field.
 */
public enum PlayerUserEventType {

	PROJECT("project"),
	SCREEN("screen"),
	USER_AUTH("userAuth");

	private String stringValue;

	PlayerUserEventType(String str) {
		stringValue = str;
	}

	/**
	 * Returns the given string, not the constant name: USER_AUTH gives "userAuth".
	 */
	@Override
	public String toString() {
		return stringValue;
	}
}
