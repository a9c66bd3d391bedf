/*
 * In-memory table from episode URI to CacheItem, with its file naming, its binary save format and
 * its Parcel format. Setters create an entry on first use through itemToChange, while getters
 * return an empty CacheItem for unknown URIs without storing it; status setters notify the
 * listener after leaving the lock. write and read are a matched pair used by the saver and loader,
 * and writeToParcel and CREATOR are another, used when the map crosses intents. On a shared
 * instance, every access to items runs under the map's monitor.
 */
package com.ElraVia.AnthonyRobbins;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ElraVia.AnthonyRobbins.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache itself: one CacheItem per episode URI. It is Parcelable because the service
 * hands it to AudioCacheSaver, and gets it back from AudioCacheLoader, as the AUDIO_CACHE extra.
 * Its methods are synchronized because the saver reads it on its worker thread while the main
 * thread may still change it.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/** Stands for "no cache yet"; AudioCacheService replaces it with a map of its own. */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * Folder under external storage that holds the downloaded episodes; named after the app so it
	 * is the app-specific folder that other apps and the system know to be this app's.
	 */
	private static final String CACHE_FOLDER = "Android/data/com.ElraVia.AnthonyRobbins/files/audio_cache";

	/** Insertion order is kept so a saved and reloaded cache lists its entries as before. */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/** Not saved or parcelled: whoever holds the map attaches its own listener. */
	private volatile CacheListener listener;

	/**
	 * Starts with no entries; read and CREATOR fill items directly.
	 */
	public AudioCacheMap() {
	}

	/** The entry for the URI, created when the URI is not held yet, so every setter can store. */
	private CacheItem itemToChange(String uri) {
		// Callers hold the map's lock; the insertion order set here is the order write and
		// writeToParcel later emit.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	} // End of itemToChange() method ////

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The fallback is not stored, so a read never adds an entry and hasItem stays false for
		// that URI.
		return (item != null) ? item : CacheItem.empty();
	} // End of getItem() method ////

	@Override
	public String getCacheDirectory() {
		// Computed on each call from the current external storage root; nothing here creates the
		// folder.
		return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
	} // End of getCacheDirectory() method ////

	@Override
	public void setListener(CacheListener listener) {
		// The field is volatile, so the next notification on any thread sees the new listener
		// without taking the lock.
		this.listener = listener;
	} // End of setListener() method ////

	@Override
	public synchronized void setItemValue(String uri, int itemValue) {
		itemToChange(uri).position = itemValue;
	} // End of setItemValue() method ////

	@Override
	public void setItemStatus(String uri, int itemValue, CacheStatus s) {
		synchronized (this) {
			CacheItem item = itemToChange(uri);
			item.position = itemValue;
			item.status = s;
		}
		// The notification follows the synchronized block, so a listener that reads the map back
		// sees the new status already stored.
		notifyStatusChanged(uri, s);
	} // End of setItemStatus(String, int, CacheStatus) method ////

	@Override
	public void setItemStatus(String uri, CacheStatus s) {
		synchronized (this) {
			itemToChange(uri).status = s;
		}
		notifyStatusChanged(uri, s);
	} // End of setItemStatus(String, CacheStatus) method ////

	/** Called outside the lock: the service's listener sends broadcasts and calls its client. */
	private void notifyStatusChanged(String uri, CacheStatus status) {
		CacheListener currentListener = listener;
		if (currentListener != null) currentListener.onStatusChanged(uri, status);
	} // End of notifyStatusChanged() method ////

	@Override
	public synchronized void setItemPath(String uri, String path) {
		// A null path is stored as empty, which write relies on, since writeUTF throws on null.
		itemToChange(uri).filePath = (path != null) ? path : "";
	} // End of setItemPath() method ////

	@Override
	public synchronized void setItemComplete(String uri, boolean isComplete) {
		itemToChange(uri).complete = isComplete;
	} // End of setItemComplete() method ////

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	} // End of hasItem() method ////

	@Override
	public synchronized boolean isCached(String uri) {
		// Goes through getItem, so an unknown URI yields the empty item's flag instead of a null
		// dereference.
		return getItem(uri).complete;
	} // End of isCached() method ////

	@Override
	public synchronized int getItemValue(String uri) {
		return getItem(uri).position;
	} // End of getItemValue() method ////

	@Override
	public synchronized CacheStatus getItemStatus(String uri) {
		return getItem(uri).status;
	} // End of getItemStatus() method ////

	@Override
	public synchronized String getFilePath(String uri) {
		return getItem(uri).filePath;
	} // End of getFilePath() method ////

	@Override
	public synchronized String getItemTitle(String uri) {
		return getItem(uri).title;
	} // End of getItemTitle() method ////

	/**
	 * The digest of the whole URI keeps two episodes with the same file name (from different
	 * folders or hosts) apart; the file name that follows it lets a person recognise the file and
	 * lets players go by its extension.
	 */
	@Override
	public String createFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) name = "episode";
		// Every character other than letters, digits, dot, underscore and hyphen becomes an
		// underscore: "my ep#1.mp3" becomes "my_ep_1.mp3".
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		// The result is the cache folder, then 32 hex digits, an underscore and the name; the
		// digest covers the whole URI, query included.
		return new File(getCacheDirectory(), digestOf(uri) + "_" + name).getPath();
	} // End of createFileName() method ////

	private static String digestOf(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Each byte yields two lowercase hex digits, high nibble first; the 0xF masks drop
				// the sign bits, so the byte -1 gives "ff".
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java and Android runtime must provide MD5.
			throw new IllegalStateException(e);
		}
	} // End of digestOf() method ////

	/** Writes every entry; read(DataInputStream) takes them back in the same order. */
	synchronized void write(DataOutputStream out) throws IOException {
		// Layout: an int count, then for each entry the URI, status name, position, file path,
		// complete flag and title; writeUTF throws on null, so every string field must be non-null
		// here.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// The status is stored by enum name, so renaming a CacheStatus constant makes read
			// reject files saved earlier.
			out.writeUTF(item.status.name());
			out.writeInt(item.position);
			out.writeUTF(item.filePath);
			out.writeBoolean(item.complete);
			out.writeUTF(item.title);
		}
	} // End of write() method ////

	/** @throws IllegalArgumentException when the file names a status this app does not know. */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		// Fields are read in exactly write's order; any shift makes valueOf or the stream fail,
		// and the loader then reports ERROR.
		for (int i = 0; i < count; i++) {
			CacheItem item = CacheItem.empty();
			String uri = in.readUTF();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.position = in.readInt();
			item.filePath = in.readUTF();
			item.complete = in.readBoolean();
			item.title = in.readUTF();
			// Writes items directly, with no lock or listener, because the new map is not yet
			// shared.
			map.items.put(uri, item);
		}
		return map;
	} // End of read() method ////

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so no content flags are set.
		return 0;
	} // End of describeContents() method ////

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// Same field order that CREATOR reads; writeString and readString, unlike the stream
			// format, carry null strings through.
			dest.writeString(entry.getKey());
			dest.writeString(item.status.name());
			dest.writeInt(item.position);
			dest.writeString(item.filePath);
			// The flag goes as the int 1 or 0, and CREATOR turns any non-zero value back into
			// true.
			dest.writeInt(item.complete ? 1 : 0);
			dest.writeString(item.title);
		}
	} // End of writeToParcel() method ////

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = CacheItem.empty();
				String uri = in.readString();
				// valueOf throws IllegalArgumentException on an unknown name and
				// NullPointerException on null.
				item.status = CacheStatus.valueOf(in.readString());
				item.position = in.readInt();
				item.filePath = in.readString();
				item.complete = (in.readInt() != 0);
				item.title = in.readString();
				map.items.put(uri, item);
			}
			return map;
		} // End of createFromParcel() method ////

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		} // End of newArray() method ////
	};
} // End of AudioCacheMap class ////////////////////////////////////////////
