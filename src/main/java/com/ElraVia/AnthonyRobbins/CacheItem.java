/*
 * Holds the per-episode cache record a CacheStore works with, plus a status enum whose values each
 * carry the string resource shown for them.
 */
package com.ElraVia.AnthonyRobbins;

import android.content.Context;

/**
 * One entry of the audio cache: what is happening to an episode (its status), where playback
 * resumes, which file holds it, whether that file is complete, and its title.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		STREAMING(R.string.status_streaming);

		/**
		 * The label is looked up only in getDisplayText, so the text follows the locale in force
		 * at that moment.
		 */
		private final int displayTextResourceId;

		CacheStatus(int displayTextResourceId) {
			this.displayTextResourceId = displayTextResourceId;
		}

		/** The status as the episode screen shows it, in the user's language. */
		public String getDisplayText(Context context) {
			return context.getString(displayTextResourceId);
		} // End of getDisplayText() method ////
	} // End of CacheStatus enum ////

	/**
	 * Starts as NONE, and the strings below start empty, so a fresh entry never holds null in
	 * these fields.
	 */
	CacheStatus status = CacheStatus.NONE;
	/** Resume position in milliseconds. */
	int position;
	String filePath = "";
	/** True only once the whole file has been downloaded to filePath. */
	boolean complete;
	String title = "";

	/** A fresh entry: no status, no file, playback from the start. */
	public static CacheItem empty() {
		// Same as the default constructor: every field keeps its starting value and position is 0.
		return new CacheItem();
	} // End of empty() method ////
} // End of CacheItem class ////////////////////////////////////////////
