/*
 * Formats a playback time for display.
 */
package com.talmenix.bukuini.dwian868;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, m:ss (65000 gives "1:05").
 */
public final class TimeFormatter {
	public static String format(int milliSecs) {
		// Integer division drops the remaining milliseconds and minutes do not wrap into hours,
		// e.g. 59999 gives "0:59" and 3600000 gives "60:00".
		int secs = milliSecs / 1000;
		return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
	}
}
