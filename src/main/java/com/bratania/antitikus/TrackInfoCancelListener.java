/*
 * The back-key handler of the result dialog.
 */
package com.bratania.antitikus;

import android.content.DialogInterface;

/**
 * Back on the track info dialog: closes it for good.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	private final Audio158906 activity;

	public TrackInfoCancelListener(Audio158906 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Clearing the flag and removing the dialog, instead of dismissing it, keeps a restore
		// from reopening it.
		activity.showingTrackInfo = false;
		activity.removeDialog(Audio158906.TRACK_INFO_DIALOG);
	}
}
