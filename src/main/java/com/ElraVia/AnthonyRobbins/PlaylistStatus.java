/*
 * Lists the states a playlist request can be in: loading, expanding and saving, each with the
 * outcomes it can end in.
 */
package com.ElraVia.AnthonyRobbins;

/**
 * Status of Podcast27947_PlaylistManager's last request, kept in its preferences file under the
 * constant's name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
} // End of PlaylistStatus enum ////////////////////////////////////////////////
