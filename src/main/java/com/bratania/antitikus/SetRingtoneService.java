/*
 * Copies one audio item into shared media storage and makes it the system default for a ringtone,
 * notification or alarm. onStartCommand reads the item, asset folder and RingtoneManager type from
 * the intent and hands them to SetRingtoneWork on a new thread. That thread runs setRingtone,
 * which opens the sound with openSound, inserts a MediaStore row, streams the bytes in with copy
 * and sets the default. One broadcast carries the outcome, and stopSelf ends that start.
 */
package com.bratania.antitikus;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets an item's sound as the default ringtone, notification or alarm sound: copies it to the
 * public folder for that type, adds it to the MediaStore and makes it the default. Answers with
 * a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends Service {
	static final String AUDIO_ITEM = "com.bratania.antitikus.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.bratania.antitikus.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.bratania.antitikus.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.bratania.antitikus.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.bratania.antitikus.SetRingtoneService.ERROR";
	
	/**
	 * Applies to both the connect and the read of a web link, so a silent server fails the job
	 * after 15 seconds in either phase.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioItem item = null;
		String folder = null;
		// -1 matches no RingtoneManager type, so a missing intent or extra ends in setRingtone's
		// default branch and an ERROR broadcast.
		int type = -1;
		
		if(intent != null) {
			item = intent.getParcelableExtra(AUDIO_ITEM);
			folder = intent.getStringExtra(AUDIO_FOLDER);
			type = intent.getIntExtra(RINGTONE_TYPE, -1);
		}
		
		// The copy may touch the network or disk, so it runs on its own thread; each start gets
		// its own thread and its own startId.
		new Thread(new SetRingtoneWork(item, folder, type, startId)).start();
		
		return START_NOT_STICKY;
	}

	/**
	 * Does the whole job on the calling thread. False when any step fails.
	 */
	boolean setRingtone(AudioItem item, String folder, int type) {
		try {
			String directory;
			
			// The type picks the public folder and is checked first, so an unknown type fails
			// before the item or its source is touched.
			switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				return false;
			}
			
			// The file keeps its source's last path segment, for example a uri ending in
			// sounds/bell.mp3 gives bell.mp3, and the MIME guess is made from it.
			String name = Uri.parse(item.getUri()).getLastPathSegment();
			
			if(name == null || name.length() == 0) {
				return false;
			}
			
			InputStream in = openSound(item, folder);
			String mimeType = URLConnection.guessContentTypeFromName(name);
			String title = item.getTitle();
			ContentValues values = new ContentValues();
			
			// The MediaStore places the file in the public folder; since Android 10 it refuses a path.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.MediaColumns.TITLE, (title != null && title.length() > 0) ? title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
			// Exactly one of the three flags is true, the one for the requested type, and the row
			// is never marked as music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			
			// A refused insert leaves nothing to write into, so the opened source is closed here
			// by hand; on success copy closes it.
			if(uri == null) {
				in.close();
				return false;
			}
			
			copy(in, getContentResolver().openOutputStream(uri));
			// Set only after the bytes are written, so the default never points at an unfilled
			// row.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
		
		// Reached after any exception; an I/O failure and a runtime error from the MediaStore or
		// ringtone calls both give false.
		return false;
	}

	/**
	 * An asset is read from folder/uri (the uri alone without a folder), a web link over its
	 * connection, anything else as a file path or file:// uri.
	 */
	private InputStream openSound(AudioItem item, String folder) throws IOException {
		String uri = item.getUri();
		
		// Asset is tested before web link, so an item flagged as both reads from the assets.
		if(item.isAsset()) {
			return getAssets().open((folder == null || folder.length() == 0) ? uri : folder + "/" + uri);
		}
		else if(item.isWebLink()) {
			URLConnection connection = new URL(uri).openConnection();
			
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			return connection.getInputStream();
		}
		else if(uri.startsWith("file://")) {
			return new FileInputStream(Uri.parse(uri).getPath());
		}
		else {
			return new FileInputStream(uri);
		}
	}

	/** Copies in to out and closes both. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			try {
				byte[] buffer = new byte[8192];
				int count;
				
				while((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			// The outer finally closes in even when closing out throws.
			in.close();
		}
	}

	/** Runs setRingtone off the main thread, broadcasts the outcome and stops the start. */
	private class SetRingtoneWork implements Runnable {
		private final AudioItem item;
		private final String folder;
		private final int type;
		private final int startId;

		SetRingtoneWork(AudioItem item, String folder, int type, int startId) {
			this.item = item;
			this.folder = folder;
			this.type = type;
			this.startId = startId;
		}

		@Override
		public void run() {
			Intent result = new Intent(setRingtone(item, folder, type) ? RINGTONE_SET : ERROR);
			
			result.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(result);
			// stopSelf with this startId stops the service only if no later start has arrived, so
			// overlapping requests keep it alive until the last one ends.
			stopSelf(startId);
		}
	}
}
