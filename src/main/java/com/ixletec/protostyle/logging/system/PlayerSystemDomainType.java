/*
 * Domain constant whose toString returns the stored string "playerSystem" rather than the enum
 * name.
 */
package com.ixletec.protostyle.logging.system;

public enum PlayerSystemDomainType {

	PLAYER_SYSTEM("playerSystem");

	private String stringValue;

	PlayerSystemDomainType(String str) {
		stringValue = str;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
