/*
 * Flips the current-time view between visible and invisible on each tick, then reposts itself on
 * the timer's handler after the timer's delay, for as long as progressTimer is set and running.
 * Clearing running ends the loop at the next tick.
 */
package com.bratania.antitikus;

import android.view.View;
import android.widget.TextView;

/**
 * Toggles the activity's current time between visible and invisible, reposting itself while the
 * activity's progressTimer runs.
 */
public class BlinkTask implements Runnable {
	final Audio158906 activity;

	public BlinkTask(Audio158906 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		BlinkTimer timer = activity.progressTimer;

		if(timer != null && timer.running) {
			TextView timeView = activity.currentTimeView;

			if(timeView != null) {
				timeView.setVisibility(timeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}

			timer.handler.postDelayed(this, timer.delay);
		}
	}
}
