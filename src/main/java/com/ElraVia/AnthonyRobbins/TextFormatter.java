package com.ElraVia.AnthonyRobbins;

import android.content.Context;

// SKELETON: signatures only, to be written for real.
public class TextFormatter {
	public static String formatTime(int milliseconds) { return ""; }
	public static String formatSeconds(int seconds) { return ""; }
	public static String formatByteProgress(Context context, long progressBytes, long totalBytes, String format) { return ""; }
	public static String formatByteCount(Context context, long bytes, String format) { return ""; }
	public static int toKilobytes(long bytes) { return 0; }
}
