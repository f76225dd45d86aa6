package com.ixletec.ixletec.player.model;

import com.ixletec.ixletec.player.IxletecApplication;
import com.ixletec.protostyle.util.SavedPrototypeUtil;
import com.ixletec.protostyle.util.ObjectUtil;

import java.io.File;

/**
 * Finds saved prototype files in the app's storage directory.
 */
public class FileLookup {

	/** Returns a saved file whose name holds the given folder, or null when there is none. */
	public static File find(String folder) {
		File[] files = IxletecApplication.getInstance().getStorageDir().listFiles();
		if (files != null && folder != null) {
			for (File file : files) {
				if (ObjectUtil.areEqual(folder, SavedPrototypeUtil.getPrototypeSource(file.getName()))) {
					return file;
				}
			}
		}
		return null;
	}
}
