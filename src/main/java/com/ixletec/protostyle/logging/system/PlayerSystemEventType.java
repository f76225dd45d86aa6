/*
 * System event categories, where toString yields the stored string, for example "network" for
 * NETWORK, not the constant name.
 */
package com.ixletec.protostyle.logging.system;

public enum PlayerSystemEventType {

	NETWORK("network"),
	ASSET("asset"),
	DATABASE("database"),
	AUTH("auth"),
	MISC("misc");

	private String stringValue;

	PlayerSystemEventType(String str) {
		stringValue = str;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
