/*
 * Bridges the stream metadata fetch to the track info dialog for one item.
 */
package com.bratania.antitikus;

/**
 * Takes a ShoutcastInfoTask's result back to the activity. A failed fetch remembers the stream
 * URI in lastHtml, so it is not fetched again, and shows the item without metadata.
 */
public class ShoutcastInfoCallback {
	private final Audio158906 activity;
	private final AudioItem item;

	public ShoutcastInfoCallback(Audio158906 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	void onShoutcastInfo(ShoutcastInfo info) {
		activity.startTrackInfo(item, info);
	}

	void onError() {
		// Recorded before the dialog starts, so it is already set when startTrackInfo runs.
		activity.lastHtml = item.getUri();
		activity.startTrackInfo(item, ShoutcastInfo.empty());
	}
}
