/*
 * Holds one prototype's metadata (identity by type, id and folder, display strings, file paths,
 * flags, dates) plus caches for the parsed date and the looked-up display name. The saved flag
 * chooses between date and savedDate for getDateText and getDate, and the date setters and
 * setSaved clear the cached Date so the next getDate parses again. getFileName builds the local
 * file name from folder, id and name, which getLocalFile uses only for saved items. writeToParcel
 * and readFromParcel must list the fields in the same order, and subclasses append their own
 * fields after these.
 */
package com.ixletec.ixletec.player.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import com.ixletec.ixletec.player.IxletecApplication;
import com.ixletec.protostyle.session.FileSession;
import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.SavedPrototypeUtil;
import com.ixletec.protostyle.util.StringUtil;

public class PrototypeItem implements Parcelable {
	
	/** Constant used to keep items parcelable */
	public static final Parcelable.Creator CREATOR = new PrototypeItemCreator();

    public String folder;
    public String id;
    public String name;
    public String xmlPath;
    public String jsonPath;
    public String previewPath;
	public boolean starred;
	public boolean isNew;
	public boolean updateAvailable;
	public boolean synced;
	public String date;
	public ItemType type;
	public ItemOrigin origin;
	public long size;

    private boolean saved;

	private String savedDate;
	private Date cachedDate;
	private String cachedDisplayName;
	
	public PrototypeItem(ItemType type, String id, String previewUrl, String name, String folder, String jsonPath, String xmlPath, String date, long size) {
		this.type = type;
		this.id = id;
		this.previewPath = previewUrl;
        this.name = name;
        this.folder = folder;
        this.jsonPath = jsonPath;
        this.xmlPath = xmlPath;
        this.date = date;
        this.savedDate = date;
		// Negative sizes are stored as 0, so -5 becomes 0.
		this.size = Math.max(0, size);
	}
	
	public PrototypeItem(ItemType type, String id, String name, String folder, String jsonPath, String xmlPath, String date, long size) {
		this(type, id, null, name, folder, jsonPath, xmlPath, date, size);
	}
	
	public PrototypeItem(Parcel in) {
		super();
		// readFromParcel can be overridden, so a subclass's override runs here, before the
		// subclass constructor body.
		readFromParcel(in);
	}
	
	/**
	 * Creates a 'local only' prototype out of the specified local file.
	 */
	public static PrototypeItem fromFile(File file) {
		PrototypeItem proto = null;
		if (file != null) {
			final String fileName = file.getName();
			final String id = SavedPrototypeUtil.getPrototypeID(fileName);
			final String folder = SavedPrototypeUtil.getPrototypeSource(fileName);
			final String name = SavedPrototypeUtil.getPrototypeName(fileName);
			// The id, folder and name all come from parsing the file name; the paths and date are
			// null and the size is 0. A null file gives null.
			proto = new PrototypeItem(ItemType.USER, id, name, folder, null, null, null, 0 /* unknown at this point */);
			// Marking it saved leaves savedDate null, so getDateText and getDate return null until
			// setSavedDate sets one.
			proto.setSaved(true);
		}
		return proto;
	}

	/**
	 * Returns the name, or the xml path if there is no name.
	 */
	public final String getName() {
		return name != null ? name : this.xmlPath;
	}


	/**
	 * Returns the display name looked up for this prototype's folder.
	 */
	public String getDisplayName() {
		String displayName;
		if (this.cachedDisplayName != null) {
			// only compute the display name once
			displayName = this.cachedDisplayName;
		} else if (this.folder == null) {
			// no path, no name either
			displayName = "";
		} else {
			// path not null
			displayName = IxletecApplication.getInstance().nameIndex.lookup(folder);
			// prevent NPE
			if (displayName == null) {
				displayName = "";
			}
			// A looked-up name, even an empty one, is cached and never looked up again; a null
			// folder is not cached, so it is checked on every call.
			this.cachedDisplayName = displayName;
		}
		return displayName;
	}

	public final void setDate(String date) {
		// The cached Date is dropped only when the text changes, so setting the same date keeps
		// the parsed value.
		if (!ObjectUtil.areEqual(date, this.date)) {
			this.cachedDate = null;
			this.date = date;
		}
	}

	public final void setSavedDate(String date) {
		if (!ObjectUtil.areEqual(date, this.savedDate)) {
			this.cachedDate = null;
			this.savedDate = date;
		}
	}

	/**
	 * Returns the appropriate date text depending on whether this prototype is saved or not.
	 */
	public final String getDateText() {
		String dateText;
		// Reads the saved field directly, so a subclass override of isSaved does not change which
		// date is shown.
		if (!this.saved) {
			dateText = this.date;
		} else {
			// saved
			dateText = this.savedDate;
		}
		return dateText;
	}
	
	public final void setSize(long size) {
		if (!ObjectUtil.areEqual(size, this.size)) {
			this.size = size;
		}
	}

	public final Date getDate() {
		Date date;
		if (this.cachedDate != null) {
			date = this.cachedDate;
		} else {
			// no cached
			if (!this.saved && this.date != null) {
				// Only the date matching the saved state is parsed and cached; when that string is
				// null nothing is cached and null is returned.
				date = DateUtils.parse(this.date);
				this.cachedDate = date;
			} else if (this.saved && this.savedDate != null) {
				date = DateUtils.parse(this.savedDate);
				this.cachedDate = date;
			}
		}
		return this.cachedDate;
	}

	public final File getLocalFile() {
		File localFile = null;
		// isSaved() is overridable here, so for ProjectItem, whose override returns false, this
		// gives null.
		if (this.isSaved()) {
			localFile = new File(IxletecApplication.getInstance().getStorageDir(),
					this.getFileName());
		}
		return localFile;
	}

	public final String getFileName() {
		// Uri.encode escapes the name before it goes into the format, so a name like "My Proto/v2"
		// becomes "My%20Proto%2Fv2" and cannot add a directory level.
		return String.format(Locale.ENGLISH, FileSession.FILE_NAME_FORMAT,
				this.folder, this.id, Uri.encode(this.getName()));
	}

	public final void setSaved(boolean saved) {
		if (saved != this.saved) {
			this.saved = saved;
			// reset the 'isNew' flag if saved
			if (this.isNew && saved) {
				this.isNew = false;
			}
			// reset date cache
			this.cachedDate = null;
			if (!saved) {
				this.savedDate = null;
			}
		}
	}

	public boolean isSaved() {
		return this.saved;
	}

	public final void setUpdateAvailable(boolean updateAvailable) {
		// ensure that only saved items can have 'updateAvailable' == true
		if (updateAvailable && !this.isSaved()) {
			throw new IllegalStateException("Cannot set 'updateAvailable' for non saved prototype items");
		}
		this.updateAvailable = updateAvailable;
	}
	
	/**
	 * Returns true only if this proto is local
	 * @return boolean
	 */
	public final boolean isLocallyAvailable() {
		// Needs both the saved state and a FileLookup hit for the source part parsed back out of
		// getFileName.
		return isSaved() && FileLookup.find(SavedPrototypeUtil.getPrototypeSource(this.getFileName())) != null;
	}

	@Override
	public boolean equals(Object object) {
		boolean isEqual = false;
		if (object == this) {
			isEqual = true; // same object
		} else if (object instanceof PrototypeItem) {
			PrototypeItem proto = (PrototypeItem) object;
			// Only type, id and folder decide equality; name, dates, flags and size are ignored.
			isEqual = (this.type == proto.type)
						&& ObjectUtil.areEqual(this.id, proto.id)
						&& ObjectUtil.areEqual(this.folder, proto.folder);
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		int hashCode = 17 + type.ordinal();
		// Uses the same three fields as equals; an empty or null id or folder adds nothing, so
		// both hash alike.
		if (!StringUtil.isEmpty(id)) {
			hashCode = hashCode * 13 + id.hashCode();
		}
		if (!StringUtil.isEmpty(folder)) {
			hashCode = hashCode * 17 + folder.hashCode();
		}
		return hashCode;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "PrototypeItem [name = %s, jsonPath = %s, xmlPath = %s, " +
				" type = %s, savedPath = %s,]",
				this.getName(), jsonPath, this.xmlPath, this.type, this.getLocalFile());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type is written as its toString text and read back through ItemType.fromString, so
		// the two must agree.
		dest.writeString(type.toString());
		
		/* String */
        writeNullableString(dest, name);
        writeNullableString(dest, jsonPath);
        writeNullableString(dest, xmlPath);
        writeNullableString(dest, id);
        writeNullableString(dest, folder);
        // A name never looked up stays null, so the copy still looks it up.
        dest.writeString(cachedDisplayName);
        writeNullableString(dest, date);
        writeNullableString(dest, savedDate);
		dest.writeLong(this.size);
        writeNullableString(dest, previewPath);

        /* Boolean */
		dest.writeString(Boolean.toString(this.starred));
		dest.writeString(Boolean.toString(this.isNew));
		dest.writeString(Boolean.toString(this.updateAvailable));
		dest.writeString(Boolean.toString(this.saved));
		dest.writeString(Boolean.toString(this.synced));
	}

	protected void readFromParcel(Parcel in) {
		// Reads must follow exactly the order writeToParcel writes; a subclass reads its own
		// fields after calling this.
		this.type = ItemType.fromString(in.readString());
		
		/* String */
		this.name = in.readString();
        this.jsonPath = in.readString();
        this.xmlPath = in.readString();
        this.id = in.readString();
        this.folder = in.readString();
        this.cachedDisplayName = in.readString();
        this.date = in.readString();
        this.savedDate = in.readString();
		this.size = in.readLong();
		this.previewPath = in.readString();

        /* Boolean */
		this.starred = Boolean.valueOf(in.readString());
		this.isNew = Boolean.valueOf(in.readString());
		this.updateAvailable = Boolean.valueOf(in.readString());
		this.saved = Boolean.valueOf(in.readString());
		this.synced = Boolean.valueOf(in.readString());
	}

	private static void writeNullableString(Parcel out, String value) {
		// Null becomes an empty string, so after a round trip a null name, path, id or folder
		// reads back as "", and getName then returns "" instead of falling back to xmlPath.
		out.writeString(value != null ? value : "");
	}

}
