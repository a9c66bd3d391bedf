/*
 * Callback contract for reporting each cache entry's new status, keyed by the episode URI.
 */
package com.ElraVia.AnthonyRobbins;

import com.ElraVia.AnthonyRobbins.CacheItem.CacheStatus;

/**
 * Told of every status change of a cache entry.
 */
public interface CacheListener {
	void onStatusChanged(String uri, CacheStatus status);
} // End of CacheListener interface ////////////////////////////////////////////
