/*
 * Turns FileDownloader's broadcasts about a URI into status changes on the owning
 * AudioCacheService's cache. For the downloading, downloaded and error results it also sends an
 * AudioCache broadcast. Every branch first needs a non-empty FROM_URI that service.cache already
 * contains, so results for URIs without an entry are ignored.
 */
package com.bratania.antitikus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// cache manipulation
		if ("com.bratania.antitikus.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			// progress
			final String fromUri = intent.getStringExtra("com.bratania.antitikus.extra.FROM_URI");

			// Without an entry for this URI, the broadcast neither changes the cache nor reaches
			// listeners.
			if (fromUri == null || fromUri.length() <= 0 || service.cache.contains(fromUri) == false) {
				return;
			}
			// item exists, set the status to downloading...
			final String toPath = intent.getStringExtra("com.bratania.antitikus.extra.TO_PATH");

			// update status to downloading
			service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
			// broadcast that the file is downloading
			service.broadcastDownloading(fromUri, toPath);
		}
		// The action strings differ, so at most one branch runs for a given intent.
		if ("com.bratania.antitikus.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			// downloaded
			final String fromUri = intent.getStringExtra("com.bratania.antitikus.extra.FROM_URI");

			if (fromUri == null || fromUri.length() <= 0 || service.cache.contains(fromUri) == false) {
				return;
			}
			// get the inner download file
			final String toPath = intent.getStringExtra("com.bratania.antitikus.extra.TO_PATH");
			// update status to downloaded
			service.cache.setCompleted(fromUri, true);
			// The item is marked complete as well as DOWNLOADED. deleteCachedFile later resets it
			// to incomplete and READY if its file is gone.
			service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

			// broadcast completed status
			final boolean innerAutoplay = intent.getBooleanExtra("com.bratania.antitikus.extra.AUTOPLAY", false);
			// Uses the AUTOPLAY extra from the downloader's broadcast, or false if it is absent.
			service.broadcastDownloaded(fromUri, toPath, innerAutoplay);

		} else if ("com.bratania.antitikus.FileDownloader.broadcast.CANCELLED".equals(action)) {
			// download cancelled
			final String fromUri = intent.getStringExtra("com.bratania.antitikus.extra.FROM_URI");

			// A cancel only updates the status; no AudioCache broadcast follows.
			if (fromUri == null || fromUri.length() <= 0 || service.cache.contains(fromUri) == false) {
				return;
			}
			// update status to cancelled
			service.cache.setStatus(fromUri, CacheStatus.CANCELLED);

		} else if ("com.bratania.antitikus.FileDownloader.broadcast.ERROR".equals(action)) {
			final String fromUri = intent.getStringExtra("com.bratania.antitikus.extra.FROM_URI");

			if (fromUri == null || fromUri.length() <= 0 || service.cache.contains(fromUri) == false) {
				return;
			}
			// update status to error
			service.cache.setStatus(fromUri, CacheStatus.ERROR);
			// get the message.
			final String message = intent.getStringExtra("com.bratania.antitikus.extra.ERROR_MESSAGE");

			// A non-empty message is passed to broadcastFileError as its FILE extra. Otherwise
			// broadcastError sends an empty FILE.
			if (message != null && message.length() > 0) {
				service.broadcastFileError(message);
			} else
				service.broadcastError();
		}
	}
}
