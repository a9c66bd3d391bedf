/*
 * Every call is keyed by episode URI; the single-field getters and setters read or change one part
 * of an entry, while getItem returns the whole entry and one listener hears of status changes.
 */
package com.ElraVia.AnthonyRobbins;

import com.ElraVia.AnthonyRobbins.CacheItem.CacheStatus;

/**
 * The audio cache: one entry per episode URI, holding its status, resume position, file path,
 * complete flag and title.
 */
public interface CacheStore {
	CacheItem getItem(String uri);
	String getCacheDirectory();
	void setListener(CacheListener listener);
	/** Stores the resume position (milliseconds) of the item. */
	void setItemValue(String uri, int itemValue);
	/**
	 * Sets the resume position and the status in one call.
	 */
	void setItemStatus(String uri, int itemValue, CacheStatus s);
	void setItemStatus(String uri, CacheStatus s);
	void setItemPath(String uri, String path);
	/**
	 * The flag CacheItem keeps true only once the whole file is on disk.
	 */
	void setItemComplete(String uri, boolean isComplete);
	boolean hasItem(String uri);
	boolean isCached(String uri);
	/** The stored resume position (milliseconds) of the item. */
	int getItemValue(String uri);
	CacheStatus getItemStatus(String uri);
	String getFilePath(String uri);
	String getItemTitle(String uri);
	/** A path in the cache folder for the item's file. */
	String createFileName(String uri);
} // End of CacheStore interface ////////////////////////////////////////////
