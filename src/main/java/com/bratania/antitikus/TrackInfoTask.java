/*
 * Shared helpers for the metadata tasks: readTags pulls four tags through tag, which turns a
 * missing value into an empty string, and release frees the retriever.
 */
package com.bratania.antitikus;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch what the track info dialog shows. Audio158906 keeps the
 * running one in pendingTask so it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Reads title, artist, album and year ("" when missing) from a retriever whose data source is
	 * set, then releases it.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		// The order here fixes the indices, 0 title, 1 artist, 2 album, 3 year, as
		// ShowTrackInfoRunnable reads them.
		String[] tags = new String[] {
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)
		};
		
		// Released here, so callers must not use the retriever after readTags.
		release(retriever);
		return tags;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// The IOException is only logged, so a failed release never turns a successful read
			// into a failure.
			retriever.release();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		
		return (value != null) ? value : "";
	}
}
