/*
 * Listens for the saver service's result broadcasts and applies them to the owning
 * AudioCacheService. Each result is checked against service.savingFile and sent on as an app-level
 * broadcast. The saving flags are then reset. Any file that requestLoad queued in pendingLoad is
 * loaded once the old cache has been written.
 */
package com.bratania.antitikus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	/**
	 * Keeps the service whose fields it updates; onCreate builds one and registers it.
	 */
	public AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// saved broadcast
		if ("com.bratania.antitikus.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			final String filename = intent.getStringExtra("com.bratania.antitikus.extra.FILENAME");
			
			// not the file we are saving
			if (filename == null || !filename.equals(service.savingFile)) {
				return;
			}
			
			// broadcast to broadcastreceiver
			service.broadcastSaved(filename);
			// clear the state
			service.saving = false;
			service.savingFile = "";
			// reload pending file
			if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
				service.loadCache(service.pendingLoad);
				// loadCache empties pendingLoad itself when it starts that file. This line also
				// empties it when loadCache returns early, for example when the name equals
				// loadingFile.
				service.pendingLoad = "";
			}

		} else if ("com.bratania.antitikus.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			// save cancelled
			final String filename = intent.getStringExtra("com.bratania.antitikus.extra.FILENAME");

			if (filename == null || !filename.equals(service.savingFile)) {
				return;
			}
			// broadcast to broadcastreceiver
			service.broadcastCancelled(filename);
			// clear the state
			service.saving = false;
			service.savingFile = "";
			// reload pending file
			if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
				service.loadCache(service.pendingLoad);
				service.pendingLoad = "";
			}
			
		} else if ("com.bratania.antitikus.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			// error
			final String filename = intent.getStringExtra("com.bratania.antitikus.extra.FILENAME");

			if (filename == null || !filename.equals(service.savingFile)) {
				return;
			}
			// broadcast to broadcastreceiver
			service.broadcastError();
			// clear the state
			service.saving = false;
			service.savingFile = "";
			// reload pending file
			if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
				service.loadCache(service.pendingLoad);
				service.pendingLoad = "";
			}
		}
	}

}
