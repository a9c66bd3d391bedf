/*
 * Counts storage as available only when external storage is mounted for writing; a read-only mount
 * or a missing medium both give false.
 */
package com.ElraVia.AnthonyRobbins;

import android.os.Environment;

/**
 * Whether the storage that the audio cache lives on can be written.
 */
public class StorageUtils {
	/** The audio cache lives on external storage, so storage is available when that is. */
	public static boolean isStorageAvailable() {
		return isExternalStorageAvailable();
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
} // End of StorageUtils class ////////////////////////////////////////////
