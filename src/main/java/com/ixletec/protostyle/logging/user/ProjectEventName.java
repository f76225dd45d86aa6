/*
 * Project event names, where toString returns the stored string "loadProject", not the constant
 * name.
 */
package com.ixletec.protostyle.logging.user;

public enum ProjectEventName {

	LOAD_PROJECT("loadProject");

	private String stringValue;

	ProjectEventName(String str) {
		stringValue = str;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
