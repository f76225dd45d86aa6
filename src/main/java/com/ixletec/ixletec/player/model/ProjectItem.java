/*
 * Models a project: a PrototypeItem that also holds a list of child items and carries them through
 * a Parcel after the base fields. Projects never count as saved, take their display name straight
 * from getName, and compare by type, id and children.
 */
package com.ixletec.ixletec.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import com.ixletec.protostyle.util.ObjectUtil;

public class ProjectItem extends PrototypeItem {
	
	/** Constant used to keep items parcelable */
	public static final Parcelable.Creator CREATOR = new ProjectItemCreator();
	
	public List<PrototypeItem> children;
	
	public ProjectItem(ItemType type, String name, String id, String date, long size) {
		// The id is passed as both id and folder, and the JSON and XML paths are empty strings.
		super(type, id, name, id, "", "", date, size);
		this.children = new LinkedList<PrototypeItem>();
	}
	
	public ProjectItem(ItemType type, String name, String id, String date, long size, boolean starred) {
		this(type, name, id, date, size);
		this.starred = starred;
	}

	public ProjectItem(Parcel in) {
		// The base constructor calls readFromParcel, which here is the override below, so children
		// is filled during super(in); an initializer on the children field would run afterwards
		// and wipe the list.
		super(in);
	}

	public final void addChild(PrototypeItem item) {
		children.add(item);
	}
	
	public final int getChildCount() {
		if (children != null) {
			return children.size();
		}
		return 0;
	}
	
	@Override
	public final String getDisplayName() {
		return this.getName();
	}

	@Override
	public final boolean isSaved() {
		return false;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o == this) {
			equals = true;
		} else if (o instanceof ProjectItem) {
			ProjectItem project = (ProjectItem) o;
			// Child order counts, because List equality compares elements by position.
			equals = (this.type == project.type) && (getChildCount() == project.getChildCount()) && ObjectUtil.areEqual(this.id, project.id)
						&& ObjectUtil.areEqual(this.children, project.children);
		}
		return equals;
	}
	
	@Override
	public int hashCode() {
		int prime = 17;
		int result = prime + type.ordinal();
		result = result * 31 + getChildCount();
		if (id != null) {
			result = result * 13 + id.hashCode();
		}
		result = result * 31 + children.hashCode();
		return result;
	}
	
	@Override
	public String toString() {
		return String.format(Locale.US, "ProjectItem [name = %s, id = %s, type = %s, child-count = %d]", 
								this.getName(), this.id, this.type, this.children.size());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		PrototypeItem[] array = new PrototypeItem[children.size()];
		// Children follow the base fields, matching the read order in readFromParcel.
		dest.writeParcelableArray(children.toArray(array), 0);
	}
	
	@Override
	protected final void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		Parcelable[] array = in.readParcelableArray(PrototypeItem.class.getClassLoader());
		// Read children go into an ArrayList; a null array leaves it empty.
		children = new ArrayList<PrototypeItem>();
		if (array != null) {
			for (Parcelable p : array) {
				children.add((PrototypeItem) p);
			}
		}
	}
	
}
