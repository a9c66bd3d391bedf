/*
 * Background loader of the saved audio cache: a started intent names a private file,
 * onHandleIntent decodes it with AudioCacheMap.read on the IntentService worker thread, and the
 * outcome goes back as a broadcast. A missing file counts as an empty cache and is reported as
 * loaded; a damaged file, or a missing or empty name, is reported as ERROR. Both broadcasts echo
 * the file name so a receiver can match the reply to its request.
 */
package com.ElraVia.AnthonyRobbins;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache from the app-private file FILENAME, on its worker thread, and broadcasts
 * LOADED with FILENAME and the cache as AUDIO_CACHE, or ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Same strings as AudioCacheSaver's keys, so one extra names the file for both services.
	 */
	private static final String EXTRA_FILENAME = "com.ElraVia.AnthonyRobbins.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.ElraVia.AnthonyRobbins.extra.AUDIO_CACHE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	} // End of AudioCacheLoader() constructor ////

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = null;
		// A null or empty name skips reading and leaves cache null, so ERROR is sent.
		if (filename != null && filename.length() > 0) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
				// read throws IllegalArgumentException from CacheStatus.valueOf on an unknown
				// status name, and an IOException such as EOFException on a truncated file.
				cache = AudioCacheMap.read(in);
			} catch (FileNotFoundException e) {
				// Nothing has been saved under this name yet (a first run): the cache starts empty.
				cache = new AudioCacheMap();
			} catch (IOException | IllegalArgumentException e) {
				// A damaged file (or one naming an unknown status) is reported, not half loaded.
				cache = null;
			}
		}
		Intent broadcast;
		if (cache != null) {
			broadcast = new Intent("com.ElraVia.AnthonyRobbins.AudioCacheLoader.broadcast.LOADED");
			// The map travels as a Parcelable; the receiver gets it back through
			// AudioCacheMap.CREATOR, which sets no listener.
			broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
		} else {
			broadcast = new Intent("com.ElraVia.AnthonyRobbins.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Put even when null, so the ERROR sent for a missing name carries a null FILENAME.
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	} // End of onHandleIntent() method ////
} // End of AudioCacheLoader class ////////////////////////////////////////////
