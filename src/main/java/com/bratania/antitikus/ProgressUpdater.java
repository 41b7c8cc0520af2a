/*
 * A self-rescheduling UI tick that copies the service position to the seek bar and the time label.
 */
package com.bratania.antitikus;

import android.widget.SeekBar;

/**
 * Moves the seek bar and current time along while AudioService plays the activity's playlist,
 * reposting itself on the seek bar every second.
 */
public class ProgressUpdater implements Runnable {
	final Audio158906 activity;

	public ProgressUpdater(Audio158906 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AudioService service = activity.audioService;
		SeekBar seekBar = activity.seekBar;

		// Any false condition ends the chain without a repost, so pausing or losing the service
		// stops the ticks until something posts this again.
		if(service != null && seekBar != null && activity.isPlaylistPlaying() && service.isPlaying()) {
			int position = service.getPosition();

			// A position of -1 leaves the UI as it is but still reposts.
			if(position != -1) {
				seekBar.setProgress(position);
				activity.setCurrentTime(TimeFormatter.format(position));
			}

			// Drops a second pending run, as each refreshPlayerUi posts one, so one chain remains.
			seekBar.removeCallbacks(this);
			seekBar.postDelayed(this, 1000);
		}
	}
}
