/*
 * Domains, where toString returns the stored string "playerUser" or "playerSystem" instead of the
 * constant name.
 */
package com.ixletec.protostyle.logging.user;

public enum DomainType {

	PLAYER_USER("playerUser"),
	PLAYER_SYSTEM("playerSystem");

	private String stringValue;

	DomainType(String str) {
		stringValue = str;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
