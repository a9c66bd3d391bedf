package com.ElraVia.AnthonyRobbins;

import android.content.Context;

// SKELETON: signatures only, to be written for real.
public class CacheItem {
	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING;

		public String getDisplayText(Context context) {
			return name();
		}
	}

	public static CacheItem empty() {
		return new CacheItem();
	}
}
