/*
 * Runs playlist load, expand and save requests one at a time on a single worker thread, and
 * reports each outcome both as a broadcast and as a static status. onStartCommand counts each
 * request and queues it together with the playlist that is in the static slot at that moment. It
 * starts the worker only when none is running, and the worker drains the queue and stops the
 * service when it finds it empty. A load or an expansion replaces the slot's playlist, which
 * callers read with getPlaylist.
 */
package com.bratania.antitikus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Loads, expands and saves Audio158906's playlist off the main thread. Playlists pass through a
 * static slot; the playlist file is app-private JSON. Intents are worked off in order by one
 * worker thread, and the service stops itself when none is left. Results go out as broadcasts.
 */
public class Audio158906_PlaylistManager extends Service implements Runnable {
	private static final String ACTION = "com.bratania.antitikus.Audio158906.PlaylistManager.action.";
	private static final String BROADCAST = "com.bratania.antitikus.Audio158906.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.bratania.antitikus.PlaylistManager.extra.";

	private static final String LOAD = ACTION + "LOAD";
	private static final String EXPAND = ACTION + "EXPAND";
	private static final String SAVE = ACTION + "SAVE";

	/**
	 * Shared between callers on the main thread and the worker; volatile so that a playlist the
	 * worker sets is seen by readers without locking.
	 */
	private static volatile Playlist playlist;
	private static volatile PlaylistManagerStatus status = PlaylistManagerStatus.NONE;

	/* Jobs queued or under way, in all and of each kind; guarded by the class. */
	private static int jobs;
	private static int expandJobs;
	private static int saveJobs;

	/** A queued intent with the slot's playlist at the time it arrived. */
	private static final class Job {
		final Intent intent;
		final Playlist playlist;

		Job(Intent intent, Playlist playlist) {
			this.intent = intent;
			this.playlist = playlist;
		}
	}

	private final LinkedList<Job> queue = new LinkedList<Job>();
	private Thread worker;
	private int lastStartId;

	public static Playlist getPlaylist() {
		return playlist;
	}

	public static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	/** A job is queued or under way. */
	public static synchronized boolean isRunning(Context context) {
		return jobs > 0;
	}

	public static synchronized boolean isExpanding(Context context) {
		return expandJobs > 0;
	}

	/** A save, or an expansion that saves afterwards, is queued or under way. */
	public static synchronized boolean isSaving(Context context) {
		return saveJobs > 0;
	}

	/** The last status reached, NONE before any. */
	public static PlaylistManagerStatus getStatus(Context context) {
		return status;
	}

	private static boolean savesAfter(Intent intent) {
		return intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
	}

	/**
	 * Called with +1 when a request is queued and -1 when it ends; an expansion that saves
	 * afterwards moves all three counters, so isSaving is true while it runs.
	 */
	private static synchronized void count(Intent intent, int change) {
		String action = intent.getAction();
		jobs += change;

		if(EXPAND.equals(action)) {
			expandJobs += change;
		}

		if(SAVE.equals(action) || (EXPAND.equals(action) && savesAfter(intent))) {
			saveJobs += change;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;

		// The queue and the worker field are guarded by the same lock the worker takes, so a
		// request either reaches the running loop or finds worker null and starts a new thread.
		synchronized(this) {
			lastStartId = startId;

			if(LOAD.equals(action) || EXPAND.equals(action) || SAVE.equals(action)) {
				count(intent, 1);
				// The job keeps the slot's playlist as it is now, so a SAVE queued while an EXPAND
				// is pending writes the playlist from before the expansion.
				queue.add(new Job(intent, playlist));
			}

			if(worker == null) {
				if(queue.isEmpty()) {
					// With nothing queued and no worker, the service stops at once, for example
					// for an intent without one of the three actions.
					stopSelf(startId);
				}
				else {
					worker = new Thread(this, "PlaylistManager");
					worker.start();
				}
			}
		}

		return START_NOT_STICKY;
	}

	/** The worker: runs the queued jobs in order, then stops the service. */
	@Override
	public void run() {
		while(true) {
			Job job;

			synchronized(this) {
				job = queue.poll();

				if(job == null) {
					worker = null;
					// stopSelf with the latest start id stops the service only if no newer start
					// has arrived since.
					stopSelf(lastStartId);
					return;
				}
			}

			try {
				String action = job.intent.getAction();
				String filename = job.intent.getStringExtra(EXTRA + "FILENAME");

				if(LOAD.equals(action)) {
					load(filename, job.intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
				}
				else if(EXPAND.equals(action)) {
					expand(job.intent, job.playlist, filename);
				}
				else {
					save(job.playlist, filename);
				}
			}
			finally {
				count(job.intent, -1);
			}
		}
	}

	/** Loads the file when it exists, is young enough (max age 0: any age) and parses. */
	private void load(String filename, long maxAge) {
		Playlist loaded = null;

		try {
			File file = getFileStreamPath(filename);

			// Example: with maxAge 60000 and a file last written 90 seconds ago, 90000 exceeds
			// 60000 and the load reports PLAYLIST_NOT_LOADED.
			if(file.exists() && (maxAge == 0 || System.currentTimeMillis() - file.lastModified() <= maxAge)) {
				loaded = Playlist.fromJSON(new JSONObject(readFile(filename)));
			}
		}
		catch(Exception e) {
			loaded = null;
		}

		if(loaded != null) {
			setPlaylist(loaded);
			// The status is set before the broadcast, so a receiver that calls getStatus sees the
			// new value.
			status = PlaylistManagerStatus.LOADED;
			broadcast("PLAYLIST_LOADED", null);
		}
		else {
			status = PlaylistManagerStatus.NOT_LOADED;
			broadcast("PLAYLIST_NOT_LOADED", null);
		}
	}

	/**
	 * Appends the array items to a copy of the base playlist, puts it in the slot and, when asked,
	 * saves it.
	 */
	private void expand(Intent intent, Playlist base, String filename) {
		Playlist expanded;

		try {
			// A copy, so a playlist shown elsewhere is never appended to.
			expanded = (base != null) ? Playlist.fromJSON(base.toJSON()) : null;

			if(expanded == null) {
				throw new IllegalStateException("No base playlist");
			}

			expanded.addItems(getResources(),
					intent.getIntExtra(EXTRA + "FILES_RES_ID", 0),
					intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0),
					intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0),
					intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
		}
		catch(Exception e) {
			status = PlaylistManagerStatus.ERROR_EXPANDING;
			broadcast("ERROR", status);
			return;
		}

		// The slot gets the expanded playlist even when the save that follows fails.
		setPlaylist(expanded);
		status = PlaylistManagerStatus.EXPANDED;

		boolean saved = savesAfter(intent) && writeFile(expanded, filename);

		// PLAYLIST_EXPANDED always goes out before the save outcome, and afterSave then moves the
		// status on from EXPANDED to SAVED or ERROR_SAVING.
		broadcast("PLAYLIST_EXPANDED", null);

		if(savesAfter(intent)) {
			afterSave(saved);
		}
	}

	private void save(Playlist toSave, String filename) {
		afterSave(toSave != null && writeFile(toSave, filename));
	}

	private void afterSave(boolean saved) {
		if(saved) {
			status = PlaylistManagerStatus.SAVED;
			broadcast("PLAYLIST_SAVED", null);
		}
		else {
			status = PlaylistManagerStatus.ERROR_SAVING;
			broadcast("ERROR", status);
		}
	}

	private String readFile(String filename) throws Exception {
		InputStream in = openFileInput(filename);

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;

			while((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}

			return bytes.toString("UTF-8");
		}
		finally {
			in.close();
		}
	}

	/** Writes the playlist's JSON to the app-private file; false on failure. */
	private boolean writeFile(Playlist toSave, String filename) {
		try {
			// The text is encoded before the file is opened, so a failure in toJSON leaves the
			// file as it was.
			byte[] data = toSave.toJSON().toString().getBytes("UTF-8");
			OutputStream out = openFileOutput(filename, MODE_PRIVATE);

			try {
				out.write(data);
			}
			finally {
				out.close();
			}

			return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	/** Sends BROADCAST + name; an error status goes along as STATUS. */
	private void broadcast(String name, PlaylistManagerStatus errorStatus) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if(errorStatus != null) {
			intent.putExtra(EXTRA + "STATUS", errorStatus.name());
		}

		sendBroadcast(intent);
	}
}
