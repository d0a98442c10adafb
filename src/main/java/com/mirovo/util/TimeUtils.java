/*
 * Formats durations in milliseconds as clock-style text.
 */
package com.mirovo.util;

import java.util.Locale;

public class TimeUtils {
	/**
	 * A duration as mm:ss, h:mm:ss, or with days as "1d 02:03:04".
	 */
	public String millisToShortDHMS(long millis) {
		// Whole seconds split into days, hours mod 24, minutes mod 60 and seconds: 93784000 ms
		// gives "1d 02:03:04", and 65000 ms gives "01:05".
		long seconds = millis / 1000;
		long days = seconds / 86400;
		long hours = (seconds / 3600) % 24;
		long minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (days > 0)
			return String.format(Locale.US, "%dd %02d:%02d:%02d", days, hours, minutes, seconds);
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
}
