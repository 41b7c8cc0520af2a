/*
 * Removes the activity's managed GETTING_TRACK_INFO_DIALOG, then shows a long no-track toast; both
 * touch the UI, so it must run on the main thread.
 */
package com.bratania.antitikus;

import android.widget.Toast;

/**
 * Closes the progress dialog when there is no item to get track info for, and says so.
 */
public class NoTrackInfoRunnable implements Runnable {
	private final Audio158906 activity;

	public NoTrackInfoRunnable(Audio158906 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio158906.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(activity, R.string.no_track, Toast.LENGTH_LONG).show();
	}
}
