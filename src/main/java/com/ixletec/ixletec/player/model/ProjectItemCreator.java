/*
 * Android calls createFromParcel to rebuild one ProjectItem through its Parcel constructor, and
 * newArray to size an array of them.
 */
package com.ixletec.ixletec.player.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ProjectItem from a parcel.
 */
public class ProjectItemCreator implements Parcelable.Creator<ProjectItem> {

	@Override
	public ProjectItem createFromParcel(Parcel in) {
		return new ProjectItem(in);
	}

	@Override
	public ProjectItem[] newArray(int size) {
		// The slots start as null and are filled by the caller.
		return new ProjectItem[size];
	}
}
