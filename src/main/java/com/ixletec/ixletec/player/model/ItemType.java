package com.ixletec.ixletec.player.model;

/**
 * The kind of a listed item. It travels in parcels as its string form.
 */
public enum ItemType {
	USER;

	/** The inverse of toString(); null for an unknown or empty name. */
	public static ItemType fromString(String name) {
		for (ItemType type : values()) {
			if (type.toString().equals(name)) {
				return type;
			}
		}
		return null;
	}
}
