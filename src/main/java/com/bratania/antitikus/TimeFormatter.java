/*
 * Converts milliseconds into clock text for the player.
 */
package com.bratania.antitikus;

/**
 * Formats play times: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** "0:00" for 0 or a negative time. */
	public static String format(int millis) {
		// Integer division drops partial seconds: 3725999 gives 3725 seconds, which is 1 hour, 2
		// minutes and 5 seconds, so "1:02:05"; 65000 gives "1:05".
		int seconds = (millis > 0) ? millis / 1000 : 0;
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		seconds = seconds % 60;

		StringBuilder sb = new StringBuilder();

		if(hours > 0) {
			sb.append(hours).append(':');
			// Minutes are zero-padded only when an hour part comes before them.
			if(minutes < 10) sb.append('0');
		}

		sb.append(minutes).append(':');
		if(seconds < 10) sb.append('0');
		sb.append(seconds);

		return sb.toString();
	}
}
