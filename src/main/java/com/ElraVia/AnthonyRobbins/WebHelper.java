/*
 * Static helpers for links: they decide by file extension whether a URL is a download, queue a
 * download with the system download manager, or open a link in another app.
 */
package com.ElraVia.AnthonyRobbins;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Links that the web page screen hands on to other apps.
 */
public class WebHelper {
	/** Endings of links to files to download rather than pages to show. */
	private static final List<String> DOWNLOAD_EXTENSIONS = Arrays.asList(
			"mp3", "m4a", "ogg", "wav", "mp4", "avi", "pdf", "zip", "rar", "apk",
			"doc", "docx", "xls", "xlsx", "ppt", "pptx", "epub");

	public static boolean isDownloadUrl(String url) {
		// getPath excludes the query and fragment, so a link ending in .mp3?x=1 still counts.
		String path = Uri.parse(url).getPath();
		if (path == null) {
			// An opaque URI such as mailto: has no path.
			return false;
		}
		int dot = path.lastIndexOf('.');
		// The dot must follow the last slash, so /show.v2/episode has no extension, while
		// /show/EP.MP3 gives mp3 after lower-casing and matches.
		return (dot != -1) && (path.lastIndexOf('/') < dot) &&
			   DOWNLOAD_EXTENSIONS.contains(path.substring(dot + 1).toLowerCase(Locale.US));
	} // End of isDownloadUrl() method ////////////////////////////////////////////

	/**
	 * Hands the file to the system's download manager.
	 * @return false when there is no download manager or it refuses the link
	 */
	public static boolean startDownload(Activity activity, String url) {
		DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloadManager == null) {
			return false;
		}
		try {
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			// The notification title is the file name guessed from the URL alone.
			request.setTitle(URLUtil.guessFileName(url, null, null));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			downloadManager.enqueue(request);
			return true;
		}
		catch (RuntimeException e) {
			return false;
		}
	} // End of startDownload() method ////////////////////////////////////////////

	/**
	 * Opens the link in whatever app views it.
	 * @throws android.content.ActivityNotFoundException when no app does
	 */
	public static void openExternalUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because the context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	} // End of openExternalUrl() method ////////////////////////////////////////////
} // End of WebHelper class ////////////////////////////////////////////
