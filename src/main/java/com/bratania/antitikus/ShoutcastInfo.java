/*
 * An immutable snapshot of a Shoutcast status line, built only through parse or the shared empty
 * instance.
 */
package com.bratania.antitikus;

/**
 * The figures of a Shoutcast server's /7.html page:
 * current,status,peak,max,unique,bitrate,songtitle.
 */
public class ShoutcastInfo {
	/**
	 * All counts are zero and the title is empty; every caller of empty() gets this same object.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");
	
	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance that stands for no metadata. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Parses the page: tags are stripped, the rest is the comma list. The song title may itself
	 * hold commas. Throws IllegalArgumentException when the list is short or a number is bad.
	 */
	public static ShoutcastInfo parse(String html) {
		// The limit of 7 stops splitting after the sixth comma, so "<body>3,1,10,100,2,128,Song,
		// Part 2</body>" gives six numbers and the title "Song, Part 2".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		
		// Fewer than six commas, as in "3,1,10", make the list short.
		if(fields.length < 7) {
			throw new IllegalArgumentException("Not a Shoutcast 7.html page: " + html);
		}
		
		// Each field is trimmed before parsing, so " 128" still reads; a non-number throws
		// NumberFormatException, which is an IllegalArgumentException.
		return new ShoutcastInfo(
				Integer.parseInt(fields[0].trim()),
				Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()),
				Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[5].trim()),
				fields[6].trim());
	}

	public String getSongTitle() {
		return songTitle;
	}

	public int getStatus() {
		return status;
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getBitrate() {
		return bitrate;
	}
}
