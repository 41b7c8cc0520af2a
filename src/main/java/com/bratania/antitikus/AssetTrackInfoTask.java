/*
 * Reads a track's tags in the background from an asset descriptor and delivers them, or null, to
 * the callback.
 */
package com.bratania.antitikus;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, closes the descriptor and hands the
 * result to a TrackInfoCallback.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
	private final TrackInfoCallback callback;

	public AssetTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	/** Title, artist, album and year, or null when the tags could not be read. */
	@Override
	protected String[] doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		String[] tags = null;
		
		try {
			// Offset and length limit the retriever to the asset's bytes, which an asset
			// descriptor can place inside a larger file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			tags = readTags(retriever);
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			release(retriever);
		}
		finally {
			// Runs on every path, so the descriptor is closed whether or not the tags were read.
			try {
				afd.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return tags;
	}

	@Override
	protected void onPostExecute(String[] tags) {
		callback.onTags(tags);
	}
}
