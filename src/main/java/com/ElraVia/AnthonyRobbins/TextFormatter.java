/*
 * Static helpers that format playback times and download byte counts for display.
 */
package com.ElraVia.AnthonyRobbins;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Turns playback times and download sizes into the text the episode screen shows: times as m:ss,
 * or h:mm:ss from an hour on, and byte counts in the device's size units.
 */
public class TextFormatter {

	public static String formatTime(int milliseconds) {
		// Integer division drops the milliseconds: 1999 ms gives 1 s and shows as 0:01.
		return formatSeconds(milliseconds / 1000);
	} // End of formatTime() method ////////////////////////////////////////////

	public static String formatSeconds(int seconds) {
		// For 3725 s: hours is 1, minutes is 62 % 60 = 2 and seconds is 5, giving 1:02:05.
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int remainingSeconds = seconds % 60;

		// Minutes are padded only behind an hour, so a short episode reads 3:07, not 00:03:07.
		if (hours > 0) {
			// Locale.US keeps the digits ASCII whatever the device language.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, remainingSeconds);
		}
		// Below an hour, 95 s gives 1:35, with the seconds always two digits.
		return String.format(Locale.US, "%d:%02d", minutes, remainingSeconds);
	} // End of formatSeconds() method ////////////////////////////////////////////

	/** format takes the downloaded size as %1$s and the total size as %2$s. */
	public static String formatByteProgress(Context context, long progressBytes, long totalBytes, String format) {
		// Both sizes are formatted with the device's unit conventions before they fill the
		// caller's format string.
		return String.format(format, Formatter.formatFileSize(context, progressBytes), Formatter.formatFileSize(context, totalBytes));
	} // End of formatByteProgress() method ////////////////////////////////////////////

	/** format takes the size as %1$s. */
	public static String formatByteCount(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	} // End of formatByteCount() method ////////////////////////////////////////////

	/**
	 * A progress bar holds ints, so a download's byte counts go onto it in kilobytes; an int of
	 * kilobytes reaches far past any episode's size.
	 */
	public static int toKilobytes(long bytes) {
		// Truncates: 200_000 bytes gives 195, so the last partial kilobyte is dropped.
		return (int) (bytes / 1024);
	} // End of toKilobytes() method ////////////////////////////////////////////
} // End of TextFormatter class ////////////////////////////////////////////
