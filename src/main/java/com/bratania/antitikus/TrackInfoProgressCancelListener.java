/*
 * The back-key handler of the wait dialog shown while track info loads.
 */
package com.bratania.antitikus;

import android.content.DialogInterface;

/**
 * Back on the progress dialog: stops the running track info task and forgets its item.
 */
public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	private final Audio158906 activity;

	public TrackInfoProgressCancelListener(Audio158906 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(activity.pendingTask != null) {
			// true lets the background work be interrupted; a cancelled AsyncTask skips
			// onPostExecute, so its callback does not fire.
			activity.pendingTask.cancel(true);
		}
		
		// Cleared even when no task was pending.
		activity.pendingTask = null;
		activity.pendingItem = null;
		// A kept dialog would be prepared again on a restore, with no item.
		activity.removeDialog(Audio158906.GETTING_TRACK_INFO_DIALOG);
	}
}
