/*
 * Turns an elapsed time into "N unit(s) ago", picking the unit by threshold and truncating; 119000
 * ms is 119 seconds and gives "1 minute ago". Only 1 is singular, so 0 gives "0 seconds ago".
 */
package com.gardelix.android.utils;

public class HumanTime {
	/**
	 * An age such as "5 minutes ago".
	 */
	public static String humanReadableString(long millis) {
		long seconds = millis / 1000;
		if (seconds < 60) {
			return ago(seconds, "second");
		} else if (seconds < 3600) {
			return ago(seconds / 60, "minute");
		} else if (seconds < 86400) {
			return ago(seconds / 3600, "hour");
		}
		return ago(seconds / 86400, "day");
	}

	private static String ago(long n, String unit) {
		return n + " " + unit + (n == 1 ? "" : "s") + " ago";
	}
}
