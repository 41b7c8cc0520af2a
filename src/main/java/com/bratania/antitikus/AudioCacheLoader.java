/*
 * Loads the saved audio cache file into an AudioCacheMap on a new thread for each request, and
 * broadcasts either the map or an error. Both broadcasts carry the file name so that receivers can
 * tell which request they answer.
 */
package com.bratania.antitikus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Started service that reads the app-private file FILENAME (the JSON text AudioCacheSaver
 * writes) into an AudioCacheMap on a worker thread, then broadcasts LOADED with FILENAME and
 * AUDIO_CACHE, or ERROR with FILENAME.
 */
public class AudioCacheLoader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String filename = intent.getStringExtra("com.bratania.antitikus.extra.FILENAME");

		// Each start gets its own thread and its own start id, and that thread stops the service
		// when it is done.
		new Thread(new Load(filename, startId)).start();
		return START_NOT_STICKY;
	}

	private class Load implements Runnable {
		private final String filename;
		private final int startId;

		Load(String filename, int startId) {
			this.filename = filename;
			this.startId = startId;
		}

		@Override
		public void run() {
			Intent result;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1)
						bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				// The whole file is read before parsing and decoded as UTF-8, to match what
				// AudioCacheSaver writes.
				AudioCacheMap cache = AudioCacheMap.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

				result = new Intent("com.bratania.antitikus.AudioCacheLoader.broadcast.LOADED");
				result.putExtra("com.bratania.antitikus.extra.AUDIO_CACHE", cache);
			} catch (IOException e) {
				result = new Intent("com.bratania.antitikus.AudioCacheLoader.broadcast.ERROR");
			} catch (JSONException e) {
				result = new Intent("com.bratania.antitikus.AudioCacheLoader.broadcast.ERROR");
			}
			// The error broadcast carries no map, only the file name added here.
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra("com.bratania.antitikus.extra.FILENAME", filename);
			sendBroadcast(result);
			// stopSelf with this id stops the service only if no later start has arrived.
			stopSelf(startId);
		}
	}
}
