/*
 * A main-thread step that swaps the progress dialog for the result dialog.
 */
package com.bratania.antitikus;

/**
 * Replaces the progress dialog with the track info dialog for an item, with the artist, album and
 * year of the tags read from its file, if any.
 */
public class ShowTrackInfoRunnable implements Runnable {
	private final Audio158906 activity;
	private final AudioItem item;
	private final ShoutcastInfo info;
	private final String[] tags;

	/** tags: title, artist, album and year, as TrackInfoTask.readTags gives them, or null. */
	public ShowTrackInfoRunnable(Audio158906 activity, AudioItem item, ShoutcastInfo info, String[] tags) {
		this.activity = activity;
		this.item = item;
		this.info = info;
		this.tags = tags;
	}

	@Override
	public void run() {
		// Removed, not only dismissed: a kept dialog would be prepared again on a restore and
		// start another fetch.
		activity.removeDialog(Audio158906.GETTING_TRACK_INFO_DIALOG);
		activity.setTrackInfo(item, info);

		// Null tags leave the artist, album and year fields untouched.
		if(tags != null) {
			// The title stays the item's own.
			activity.trackInfoArtist = tags[1];
			activity.trackInfoAlbum = tags[2];
			activity.trackInfoYear = tags[3];
		}
		// Every field is set before showDialog, so the dialog sees them when it is created or
		// prepared; OK or back clears this flag again.
		activity.showingTrackInfo = true;
		// A new dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showDialog(Audio158906.TRACK_INFO_DIALOG);
	}
}
