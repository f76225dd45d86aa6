/*
 * Describes one shared item by name, key, timestamp and password flag; it can be copied, parcelled
 * and sorted newest first, and it formats its timestamp once for display. Equality and hashing use
 * only the key and the password flag, while ordering uses only the timestamp.
 */
package com.ixletec.ixletec.player.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class SharedItem implements Parcelable, Cloneable, Comparable {

	/** Constant used to keep items parcelable */
	public static final Parcelable.Creator CREATOR = new SharedItemCreator();

	/* Serialize these */
	public String name;
	public String key;
	public boolean passwordProtected;

    private long timestamp;
	private CharSequence formattedDate;

	@Override
	public Object clone() {
		// Builds a fresh item through copy(), so the cached formatted date is not carried over and
		// is rebuilt on demand.
		return copy();
	}

	@Override
	public int compareTo(Object object) {
        // Any other type passed in throws ClassCastException. With timestamps 2000 for this item
        // and 1000 for the other, the result is -1, so this item sorts first.
        SharedItem itemB = (SharedItem) object;
		// newest first, compared without narrowing the difference to int
		if (itemB.timestamp == this.timestamp) {
			return 0;
		}
		return itemB.timestamp > this.timestamp ? 1 : -1;
	}
	
	public SharedItem(String name, String key, long timestamp, boolean passwordProtected) {
		this.name = name;
		this.key = key;
		this.timestamp = timestamp;
		this.passwordProtected = passwordProtected;
	}

	public SharedItem(Parcel in) {
		this.name = in.readString();
		this.key = in.readString();
		this.timestamp = in.readLong();
		// Fields are read in the order writeToParcel writes them; a null name or key comes back as
		// an empty string.
		this.passwordProtected = Boolean.valueOf(in.readString());
	}

	public final CharSequence getFormattedDate() {
		// Formatted once in the default time zone and cached, so later time zone changes do not
		// show.
		if (this.formattedDate == null) {
			Calendar calendar = GregorianCalendar.getInstance(TimeZone.getDefault());
			calendar.setTimeInMillis(this.timestamp);
			this.formattedDate = DateFormat.format(DateUtils.DATE_FORMAT, calendar);
		}
		return this.formattedDate;
	}
	
	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "Shared item: %s [%s], %s, password-protected=%s",
								this.name, this.key, this.getFormattedDate(),
								String.valueOf(this.passwordProtected));
	}

	@Override
	public int hashCode() {
		// Both this and equals dereference key, so key must not be null.
		int hashCode = this.key.hashCode() * 17;
		hashCode += this.passwordProtected ? 17 : 31;
		return hashCode;
	}

	@Override
	public boolean equals(Object object) {
		boolean isEqual = false;
		if (object instanceof SharedItem) {
			SharedItem s = (SharedItem) object;
			isEqual = (this.passwordProtected == s.passwordProtected) && this.key.equals(s.key);
		}
		return isEqual;
	}

	public final SharedItem copy() {
		// formattedDate is not copied and is recomputed on first use.
		return new SharedItem(this.name, this.key, this.timestamp, this.passwordProtected);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		/* String */
		writeNullableString(dest, this.name);
		writeNullableString(dest, this.key);

		/* Long */
		dest.writeLong(this.timestamp);

		/* Boolean */
		dest.writeString(Boolean.toString(this.passwordProtected));
	}

    private static void writeNullableString(Parcel out, String value) {
        out.writeString(value != null ? value : "");
    }

}
