/*
 * Runs as an IntentService, whose requests queue up and reach onHandleIntent one at a time on a
 * single worker thread, so downloads never overlap. Cancels skip the queue: onStartCommand marks
 * the URI in cancelledUris on the main thread, copy polls that set between reads, and the queued
 * cancel request clears the mark later. download opens an HTTP connection, refuses answers other
 * than 200 and unwanted media types, and streams the body to the file. It ends a request with
 * DOWNLOADED, CANCELLED or ERROR, deleting the file on the last two.
 */
package com.ElraVia.AnthonyRobbins;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one episode per request, on its worker thread, from FROM_URI to the file TO_PATH, and
 * tells the app how it goes by broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. A CANCEL request stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
	/**
	 * The action of a cancel request; any other action, or none, is handled as a download.
	 */
	private static final String ACTION_CANCEL = "com.ElraVia.AnthonyRobbins.FileDownloader.action.CANCEL";

	/**
	 * Broadcast actions are this prefix followed by DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
	 * or ERROR.
	 */
	private static final String BROADCAST_PREFIX = "com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.ElraVia.AnthonyRobbins.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ElraVia.AnthonyRobbins.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.ElraVia.AnthonyRobbins.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "com.ElraVia.AnthonyRobbins.extra.AUTOPLAY";
	/**
	 * A list of media types, compared case-insensitively with the response's Content-Type after
	 * its parameters are stripped.
	 */
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ElraVia.AnthonyRobbins.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.ElraVia.AnthonyRobbins.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.ElraVia.AnthonyRobbins.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.ElraVia.AnthonyRobbins.extra.ERROR_MESSAGE";

	/** A PROGRESS broadcast for every buffer would flood the main thread on a long episode. */
	private static final long PROGRESS_STEP_BYTES = 64 * 1024;
	/**
	 * Timeouts turn a stalled server into an ERROR instead of holding the only worker, and every
	 * request queued behind it, indefinitely.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = 15000;
	private static final int READ_TIMEOUT_MILLIS = 30000;

	/**
	 * URIs whose downloads were cancelled. Added on the main thread by onStartCommand, so a
	 * download already running sees it; removed when the CANCEL request itself reaches the worker,
	 * which is after every download of that URI queued before the cancel.
	 */
	private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	} // End of FileDownloader() constructor ////

	/**
	 * Runs on the main thread as each request arrives, while the worker may be busy with a
	 * download, so a cancel takes effect at once instead of waiting its turn in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null) cancelledUris.add(fromUri);
		}
		// The cancel is queued as well, so this service still stops itself after its last request.
		return super.onStartCommand(intent, flags, startId);
	} // End of onStartCommand() method ////

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no request and is ignored.
		if (intent == null) return;
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Cleared here rather than in copy, so a download of the same URI queued after this
			// cancel is not stopped by it.
			if (fromUri != null) cancelledUris.remove(fromUri);
			return;
		}
		download(intent, fromUri);
	} // End of onHandleIntent() method ////

	private void download(Intent intent, String fromUri) {
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// Checked before DOWNLOADING goes out, so a bad request produces only an ERROR, whose
		// FROM_URI may be null.
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
			broadcastError(fromUri, "No file to download or nowhere to put it");
			return;
		}
		Intent downloading = newBroadcast("DOWNLOADING", fromUri);
		downloading.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(downloading);

		File file = new File(toPath);
		HttpURLConnection connection = null;
		boolean finished = false;
		try {
			URLConnection urlConnection = new URL(fromUri).openConnection();
			// Any other URL scheme would open a different kind of connection, for which the
			// response code and content type checks below would mean nothing.
			if (!(urlConnection instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP address: " + fromUri);
			}
			connection = (HttpURLConnection) urlConnection;
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (acceptHeader != null && acceptHeader.length() > 0) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int responseCode = connection.getResponseCode();
			// Any code but 200 is an error, 206 partial content included.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
			}
			// A server that cannot find an episode often answers with a web page instead.
			String mediaType = mediaTypeOf(connection.getContentType());
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (unacceptableMimeTypes != null) {
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable.equalsIgnoreCase(mediaType)) {
						throw new IOException("Unacceptable content type " + mediaType);
					}
				}
			}
			// -1 (unknown) is sent as 0, which the episode screen takes for "size unknown".
			long totalBytes = Math.max(0, connection.getContentLength());
			// OVERWRITE is not looked at: the service has already decided to download, and the
			// stream replaces whatever file is at TO_PATH.
			finished = copy(connection.getInputStream(), file, fromUri, totalBytes);
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException: some malformed addresses fail in the connection rather
			// than in the URL parser.
			file.delete();
			String message = e.getMessage();
			// An exception with no message still gives its class name through toString.
			broadcastError(fromUri, (message != null && message.length() > 0) ? message : e.toString());
			return;
		} finally {
			// Runs on every path, including the return in catch, so the connection is released
			// whenever the request ends.
			if (connection != null) connection.disconnect();
		}
		if (finished) {
			Intent downloaded = newBroadcast("DOWNLOADED", fromUri);
			downloaded.putExtra(EXTRA_TO_PATH, toPath);
			// AUTOPLAY passes unchanged from the request to the broadcast, and is false when
			// absent.
			downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			sendBroadcast(downloaded);
		} else {
			// A partial file must not be taken for the episode later.
			file.delete();
			sendBroadcast(newBroadcast("CANCELLED", fromUri));
		}
	} // End of download() method ////

	/**
	 * Copies the response to the file, checking for a cancel after every read.
	 * @return true when the whole response was written, false when the download was cancelled
	 */
	private boolean copy(InputStream input, File file, String fromUri, long totalBytes) throws IOException {
		long progressBytes = 0;
		long lastReportedBytes = 0;
		// try-with-resources closes both streams before the final progress report and before
		// download sends DOWNLOADED, so the file is complete on disk by then.
		try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Checked before writing, so the chunk read after a cancel is dropped; download
				// then deletes the partial file.
				if (cancelledUris.contains(fromUri)) return false;
				out.write(buffer, 0, count);
				progressBytes += count;
				// With full 8192-byte reads a report goes out every eighth read, at 65536, 131072
				// bytes and so on.
				if (progressBytes - lastReportedBytes >= PROGRESS_STEP_BYTES) {
					broadcastProgress(fromUri, progressBytes, totalBytes);
					lastReportedBytes = progressBytes;
				}
			}
			// A cancel that arrives after the last read still wins over success.
			if (cancelledUris.contains(fromUri)) return false;
		}
		// Reports the final count unless the last step already did: 100000 bytes gives reports at
		// 65536 and then 100000, while an empty body gives none.
		if (progressBytes != lastReportedBytes) {
			broadcastProgress(fromUri, progressBytes, totalBytes);
		}
		return true;
	} // End of copy() method ////

	/** The media type part of a Content-Type header: "text/html; charset=UTF-8" gives "text/html". */
	private static String mediaTypeOf(String contentType) {
		if (contentType == null) return "";
		int parametersStart = contentType.indexOf(';');
		String mediaType = (parametersStart >= 0) ? contentType.substring(0, parametersStart) : contentType;
		// Locale.ROOT keeps the lower-casing independent of the device language.
		return mediaType.trim().toLowerCase(Locale.ROOT);
	} // End of mediaTypeOf() method ////

	private Intent newBroadcast(String name, String fromUri) {
		Intent broadcast = new Intent(BROADCAST_PREFIX + name);
		// Every broadcast carries CATEGORY_DEFAULT and FROM_URI, so a receiver's filter must list
		// that category, and the receiver tells episodes apart by URI.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		return broadcast;
	} // End of newBroadcast() method ////

	/**
	 * totalBytes is 0 when the size is unknown, so a receiver must check it before dividing by it.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent progress = newBroadcast("PROGRESS", fromUri);
		progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(progress);
	} // End of broadcastProgress() method ////

	private void broadcastError(String fromUri, String message) {
		Intent error = newBroadcast("ERROR", fromUri);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(error);
	} // End of broadcastError() method ////
} // End of FileDownloader class ////////////////////////////////////////////
