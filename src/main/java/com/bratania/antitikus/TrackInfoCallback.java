/*
 * The result sink shared by the tag-reading tasks for one item.
 */
package com.bratania.antitikus;

import android.os.Handler;
import android.os.Looper;

/**
 * Takes an AssetTrackInfoTask's or UriTrackInfoTask's result back to the activity. The dialog
 * shows the item's own title and description, and the artist, album and year of the tags read.
 */
public class TrackInfoCallback {
	private final Audio158906 activity;
	private final AudioItem item;

	public TrackInfoCallback(Audio158906 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/** Tags read (title, artist, album, year) show with the item; null, from a failed read, is an error. */
	void onTags(String[] tags) {
		if(tags != null) {
			// Passes the empty ShoutcastInfo, since these tags come from the file and not from a
			// server page.
			activity.startTrackInfo(item, ShoutcastInfo.empty(), tags);
		}
		else {
			onError();
		}
	}

	/** Clears the pending state, as the activity does when the asset cannot be opened. */
	void onError() {
		// The pending state is cleared at once, on the calling thread.
		activity.pendingTask = null;
		activity.pendingItem = null;
		
		// Posting to the main looper lets onError be called from any thread; the dialog and toast
		// work then runs on the UI thread.
		new Handler(Looper.getMainLooper()).post(new TrackInfoErrorRunnable(activity, item));
	}
}
