/*
 * Turns feed date text into a Date by choosing a pattern family from how the text begins, then
 * trying each pattern in order until one consumes the whole string. Text that fits none gives
 * null.
 */
package com.ElraVia.AnthonyRobbins;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the publication dates of podcast feeds: RFC 822 as RSS writes them ("Tue, 15 Dec 2026
 * 10:00:00 GMT", with or without the weekday and the seconds, with a zone name or offset) and
 * ISO 8601 as Atom writes them ("2026-12-15T10:00:00Z", with or without the time or zone).
 */
public class DateParser {
	/**
	 * The most specific form comes first: with weekday before without, with seconds before
	 * without.
	 */
	private static final String[] RFC_822_PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss z",
		"EEE, d MMM yyyy HH:mm z",
		"d MMM yyyy HH:mm:ss z",
		"d MMM yyyy HH:mm z"
	};

	/** Zones are brought to the +hhmm form first (see parse), so one letter Z covers them all. */
	private static final String[] ISO_8601_PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mmZ",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm",
		"yyyy-MM-dd"
	};

	/** The date the text gives, or null when it is none of the forms above. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		// Blanks around the text would be left unconsumed and fail the full-length check below.
		String trimmed = text.trim();

		// ISO 8601 begins with the year; RFC 822 with a weekday or day of month.
		if (trimmed.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			// Fractions of a second and the Z or hh:mm zone forms are beyond SimpleDateFormat's
			// Z letter on older Android releases, so they are rewritten as plain +hhmm offsets.
			String normalized = trimmed.replaceFirst("(:\\d{2})\\.\\d+", "$1")
					.replaceFirst("Z$", "+0000")
					.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
			// For example, a time ending in :00.5+01:00 becomes :00+0100, and one ending in Z gets
			// +0000, so both fit a pattern with Z.
			return parse(normalized, ISO_8601_PATTERNS);
		}
		return parse(trimmed, RFC_822_PATTERNS);
	} // End of parse() method ////////////////////////////////////////////

	private static Date parse(String text, String[] patterns) {
		for (String pattern : patterns) {
			// A new formatter for each attempt, because SimpleDateFormat is not thread-safe;
			// Locale.US keeps English month and weekday names readable on any device.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Non-lenient, so an impossible day such as 31 Feb fails instead of rolling over into
			// March.
			format.setLenient(false);
			// A time given without a zone is taken as UTC, so the same feed gives the same moment
			// on every device.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

			// The whole text must match; otherwise a shorter pattern would accept the start of a
			// longer date and drop its time.
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	} // End of parse() method ////////////////////////////////////////////
} // End of DateParser class ////////////////////////////////////////////
