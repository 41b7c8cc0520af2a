/*
 * Deferred scroll for the track info dialog's ScrollView.
 */
package com.bratania.antitikus;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to the saved position once its height is known.
 */
public class ScrollRestoreRunnable implements Runnable {
	private final Audio158906 activity;
	private final ScrollView scrollView;

	public ScrollRestoreRunnable(Audio158906 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// Reads trackInfoScrollY when it runs, not when it was built, so a later update is still
		// honoured.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
