/*
 * Background writer of the audio cache: the started intent carries a file name and the map as a
 * Parcelable, onHandleIntent writes it with AudioCacheMap.write into app-private storage on the
 * worker thread, then broadcasts SAVED or ERROR with the name echoed. It is the counterpart of
 * AudioCacheLoader, which reads the same format back.
 */
package com.ElraVia.AnthonyRobbins;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache handed over as the AUDIO_CACHE extra to the app-private file FILENAME,
 * on its worker thread, and broadcasts SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Same strings as AudioCacheLoader's keys, so one name and map travel between the two
	 * services.
	 */
	private static final String EXTRA_FILENAME = "com.ElraVia.AnthonyRobbins.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.ElraVia.AnthonyRobbins.extra.AUDIO_CACHE";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	} // End of AudioCacheSaver() constructor ////

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		boolean saved = false;
		// A missing name or map skips the write and leaves saved false, so ERROR is sent.
		if (filename != null && filename.length() > 0 && cache != null) {
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					openFileOutput(filename, Context.MODE_PRIVATE)))) {
				// Closing the stream at the end of the try flushes the buffer; an IOException from
				// that close is caught below too and turns saved back to false.
				cache.write(out);
				saved = true;
			} catch (IOException e) {
				// Reported by the ERROR broadcast; the service keeps its cache in memory.
				saved = false;
			}
		}
		Intent broadcast = new Intent(saved
				? "com.ElraVia.AnthonyRobbins.AudioCacheSaver.broadcast.SAVED"
				: "com.ElraVia.AnthonyRobbins.AudioCacheSaver.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	} // End of onHandleIntent() method ////
} // End of AudioCacheSaver class ////////////////////////////////////////////
