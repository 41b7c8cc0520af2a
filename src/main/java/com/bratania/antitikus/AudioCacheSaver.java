/*
 * Saves an audio cache map received in an intent to a private file and broadcasts SAVED or ERROR
 * with the file name. The map is turned into text at once, and only the write happens on a new
 * thread.
 */
package com.bratania.antitikus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Started service that writes the AUDIO_CACHE map as JSON text (AudioCacheMap.toJson) to the
 * app-private file FILENAME on a worker thread, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String filename = intent.getStringExtra("com.bratania.antitikus.extra.FILENAME");
		final AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.bratania.antitikus.extra.AUDIO_CACHE");

		// The text is made here, on the main thread, so the map cannot change while it is read.
		String text;
		try {
			text = cache.toJson();
		} catch (JSONException e) {
			// A failure to build the text ends this request at once, without starting a thread.
			send("com.bratania.antitikus.AudioCacheSaver.broadcast.ERROR", filename);
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		new Thread(new Save(filename, text, startId)).start();
		return START_NOT_STICKY;
	}

	/**
	 * Every result carries FILENAME so that receivers can match it to their request.
	 */
	private void send(String action, String filename) {
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.bratania.antitikus.extra.FILENAME", filename);
		sendBroadcast(result);
	}

	private class Save implements Runnable {
		private final String filename;
		private final String text;
		private final int startId;

		Save(String filename, String text, int startId) {
			this.filename = filename;
			this.text = text;
			this.startId = startId;
		}

		@Override
		public void run() {
			try {
				// MODE_PRIVATE replaces any earlier content of the file rather than appending to
				// it.
				OutputStream out = openFileOutput(filename, MODE_PRIVATE);
				try {
					// UTF-8 is the encoding AudioCacheLoader decodes with.
					out.write(text.getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				send("com.bratania.antitikus.AudioCacheSaver.broadcast.SAVED", filename);
			} catch (IOException e) {
				send("com.bratania.antitikus.AudioCacheSaver.broadcast.ERROR", filename);
			}
			// Runs after either broadcast, and stops the service only if this is the latest start.
			stopSelf(startId);
		}
	}
}
