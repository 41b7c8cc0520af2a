/*
 * Reads the tags of a URI item in the background. doInBackground points a retriever at the URI and
 * readTags pulls the tags and releases it. onPostExecute, on the main thread, passes the tags, or
 * null, to the callback.
 */
package com.bratania.antitikus;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URI and hands the result to a TrackInfoCallback.
 */
public class UriTrackInfoTask extends TrackInfoTask<String, String[]> {
	private final TrackInfoCallback callback;

	public UriTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	/** Title, artist, album and year, or null when the tags could not be read. */
	@Override
	protected String[] doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		try {
			// The empty header map sends no extra request headers.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			// readTags was not reached, so the retriever is released here.
			release(retriever);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		callback.onTags(tags);
	}
}
