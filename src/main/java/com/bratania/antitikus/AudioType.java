/*
 * Classifies where a track plays from and infers it from a file entry. resolve takes an explicit
 * entry first, then the playlist's default. Only when both are AUTOMATIC does it ask fromFile,
 * which looks at the uri scheme and the extension. isWebUri is the scheme test that fromFile
 * relies on.
 */
package com.bratania.antitikus;

import java.util.Locale;

/**
 * Kind of source an AudioItem plays from. AUTOMATIC means: work it out from the file entry.
 */
public enum AudioType {
	AUTOMATIC,
	ASSET,
	REMOTE_FILE,
	LIVE_STREAM;

	private static final String[] AUDIO_EXTENSIONS = {".mp3", ".ogg", ".wav", ".m4a", ".aac"};

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}

	/** True for an http or https uri. */
	static boolean isWebUri(String uri) {
		if(uri == null) {
			return false;
		}

		String lower = uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * Works out the type of a file entry: a web uri ending in an audio file extension is a
	 * REMOTE_FILE, any other web uri a LIVE_STREAM, anything else an ASSET.
	 */
	static AudioType fromFile(String file) {
		if(!isWebUri(file)) {
			return ASSET;
		}

		String path = file.toLowerCase(Locale.US);
		int end = path.length();

		// Query and fragment do not count for the extension.
		int cut = path.indexOf('?');
		if(cut != -1) end = cut;
		cut = path.indexOf('#');
		if(cut != -1 && cut < end) end = cut;
		path = path.substring(0, end);

		for(String extension : AUDIO_EXTENSIONS) {
			if(path.endsWith(extension)) {
				return REMOTE_FILE;
			}
		}

		return LIVE_STREAM;
	}

	/**
	 * Resolves a types array entry: an AudioType name is taken as it is; AUTOMATIC or an empty
	 * entry falls back to the default type, and when that is AUTOMATIC too, to fromFile(file).
	 */
	static AudioType resolve(String entry, AudioType defaultType, String file) {
		// valueOf is case-sensitive and throws IllegalArgumentException for a name that is no
		// constant, so "remote_file" fails.
		AudioType type = (entry == null || entry.trim().length() == 0) ? AUTOMATIC : valueOf(entry.trim());

		if(type == AUTOMATIC && defaultType != null) {
			type = defaultType;
		}

		return (type == AUTOMATIC) ? fromFile(file) : type;
	}
}
