package com.bratania.antitikus;

/**
 * Replaces the progress dialog with the track info dialog for an item.
 */
public class ShowTrackInfoRunnable implements Runnable {
	private final Audio158906 activity;
	private final AudioItem item;
	private final ShoutcastInfo info;

	public ShowTrackInfoRunnable(Audio158906 activity, AudioItem item, ShoutcastInfo info) {
		this.activity = activity;
		this.item = item;
		this.info = info;
	}

	@Override
	public void run() {
		// Removed, not only dismissed: a kept dialog would be prepared again on a restore and
		// start another fetch.
		activity.removeDialog(Audio158906.GETTING_TRACK_INFO_DIALOG);
		activity.setTrackInfo(item, info);
		activity.showingTrackInfo = true;
		// A new dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showDialog(Audio158906.TRACK_INFO_DIALOG);
	}
}
