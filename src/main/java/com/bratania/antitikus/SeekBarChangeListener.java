/*
 * Bridges seek bar drags to AudioService; the start and stop of a touch need no handling, because
 * every change is applied as it happens.
 */
package com.bratania.antitikus;

import android.widget.SeekBar;

/**
 * Seeks AudioService when the user drags the seek bar, and shows the new time.
 */
public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Audio158906 activity;

	public SeekBarChangeListener(Audio158906 activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made by the code (progress updates) are not sent back to the service.
		if(fromUser && activity.audioService != null) {
			// Seeks on every drag step, not only on release, so the time label follows the finger.
			activity.audioService.setPosition(progress);
			activity.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
