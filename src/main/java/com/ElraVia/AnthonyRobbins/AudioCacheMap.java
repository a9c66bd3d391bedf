package com.ElraVia.AnthonyRobbins;

import android.os.Parcel;
import android.os.Parcelable;

import com.ElraVia.AnthonyRobbins.CacheItem.CacheStatus;

// SKELETON: signatures only, to be written for real.
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	public AudioCacheMap() {
	}

	@Override public CacheItem getItem(String uri) { return CacheItem.empty(); }
	@Override public String getCacheDirectory() { return ""; }
	@Override public void setListener(CacheListener listener) { }
	@Override public void setItemValue(String uri, int itemValue) { }
	@Override public void setItemStatus(String uri, int itemValue, CacheStatus s) { }
	@Override public void setItemStatus(String uri, CacheStatus s) { }
	@Override public void setItemPath(String uri, String path) { }
	@Override public void setItemComplete(String uri, boolean isComplete) { }
	@Override public boolean hasItem(String uri) { return false; }
	@Override public boolean isCached(String uri) { return false; }
	@Override public int getItemIndex(String uri) { return 0; }
	@Override public CacheStatus getItemStatus(String uri) { return CacheStatus.NONE; }
	@Override public String getFilePath(String uri) { return ""; }
	@Override public String getItemTitle(String uri) { return ""; }
	@Override public String createFileName(String uri) { return ""; }

	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel dest, int flags) { }

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
		@Override public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
	};
}
