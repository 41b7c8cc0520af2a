/*
 * A failure step run on the main thread, posted by TrackInfoCallback.onError.
 */
package com.bratania.antitikus;

import android.widget.Toast;

/**
 * Closes the progress dialog when an item's track info could not be read, and says so.
 */
public class TrackInfoErrorRunnable implements Runnable {
	private final Audio158906 activity;
	private final AudioItem item;

	public TrackInfoErrorRunnable(Audio158906 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// Removed rather than dismissed, so no progress dialog survives to be shown or prepared
		// again.
		activity.removeDialog(Audio158906.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
