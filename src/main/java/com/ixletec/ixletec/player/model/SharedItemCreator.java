/*
 * Android calls createFromParcel to rebuild one SharedItem through its Parcel constructor, and
 * newArray to size an array.
 */
package com.ixletec.ixletec.player.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a SharedItem from a parcel.
 */
public class SharedItemCreator implements Parcelable.Creator<SharedItem> {

	@Override
	public SharedItem createFromParcel(Parcel in) {
		return new SharedItem(in);
	}

	@Override
	public SharedItem[] newArray(int size) {
		// The slots start as null and are filled by the caller.
		return new SharedItem[size];
	}
}
