/*
 * Android calls createFromParcel to rebuild one PrototypeItem through its Parcel constructor, and
 * newArray to size an array of them.
 */
package com.ixletec.ixletec.player.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a PrototypeItem from a parcel.
 */
public class PrototypeItemCreator implements Parcelable.Creator<PrototypeItem> {

	@Override
	public PrototypeItem createFromParcel(Parcel in) {
		return new PrototypeItem(in);
	}

	@Override
	public PrototypeItem[] newArray(int size) {
		// The slots start as null and are filled by the caller.
		return new PrototypeItem[size];
	}
}
