/*
 * The positive-button handler of the result dialog; it acts exactly like TrackInfoCancelListener.
 */
package com.bratania.antitikus;

import android.content.DialogInterface;

/**
 * OK button of the track info dialog: closes it for good.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {
	private final Audio158906 activity;

	public TrackInfoOkListener(Audio158906 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The flag is cleared first, so nothing treats the dialog as open once it is gone.
		activity.showingTrackInfo = false;
		activity.removeDialog(Audio158906.TRACK_INFO_DIALOG);
	}
}
