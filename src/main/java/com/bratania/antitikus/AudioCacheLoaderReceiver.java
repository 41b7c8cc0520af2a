package com.bratania.antitikus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service. A result counts only if its filename matches
 * loadingFile, so stale or unrelated loads are ignored.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// loaded broadcast
		if ("com.bratania.antitikus.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			final String filename = intent.getStringExtra("com.bratania.antitikus.extra.FILENAME");

			// not the file we are loading
			if (filename == null || !filename.equals(service.loadingFile)) {
				return;
			}
			// set the filename, so we know this is the recently read file
			service.loadedFile = filename;
			// The loaded map replaces the whole working cache. FileDownloaderReceiver then ignores
			// updates for uris that are not in it, including downloads started before the load.
			service.cache = (AudioCacheMap) intent.getParcelableExtra("com.bratania.antitikus.extra.AUDIO_CACHE");
			if (filename.equals(service.pendingLoad)) {
				service.pendingLoad = "";
			}
			service.cache.setListener(new LoadCacheListener(this));

			// broadcast to broadcastreceiver
			service.broadcastLoaded(filename);
			// clear the state
			service.loading = false;
			service.loadingFile = "";

		} else if ("com.bratania.antitikus.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			// load cancelled
			final String filename = intent.getStringExtra("com.bratania.antitikus.extra.FILENAME");

			if (filename == null || !filename.equals(service.loadingFile)) {
				return;
			}
			// broadcast to broadcastreceiver
			service.broadcastCancelled(filename);
			// clear the state
			service.loading = false;
			service.loadingFile = "";

		} else if ("com.bratania.antitikus.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			// error
			final String filename = intent.getStringExtra("com.bratania.antitikus.extra.FILENAME");

			if (filename == null || !filename.equals(service.loadingFile)) {
				return;
			}
			// broadcast to broadcastreceiver
			service.broadcastError();
			// clear the state
			service.loading = false;
			service.loadingFile = "";
		}
	}

}
