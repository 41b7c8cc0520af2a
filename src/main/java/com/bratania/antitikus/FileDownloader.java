/*
 * Downloads files in a started service driven by intents. Each start request becomes a Download
 * running on its own thread, while a CANCEL intent flags the running downloads of the same source
 * uri. Workers report status as broadcasts, then call finished, which drops them from the list on
 * the main thread and stops the service once the list is empty. cancelled is volatile because the
 * worker reads it while the main thread writes it.
 */
package com.bratania.antitikus;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Started service that downloads FROM_URI to TO_PATH over HTTP, one worker thread per request,
 * and broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops every
 * running download of its FROM_URI. The service stops itself when no download runs.
 */
public class FileDownloader extends Service {

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Running downloads; only touched on the main thread. */
	private final ArrayList<Download> downloads = new ArrayList<Download>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String from = intent.getStringExtra("com.bratania.antitikus.extra.FROM_URI");

		if ("com.bratania.antitikus.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// the copy loop sees the flag and ends with CANCELLED
			for (Download d : downloads) {
				if (d.from != null && d.from.equals(from))
					d.cancelled = true;
			}
			// A cancel for a uri when nothing is downloading stops the idle service at once, since
			// no worker will call finished.
			if (downloads.isEmpty())
				stopSelf();
		} else {
			Download d = new Download(intent);
			downloads.add(d);
			new Thread(d).start();
		}
		return START_NOT_STICKY;
	}

	/** Called by a worker when it is done; the list is changed on the main thread. */
	private void finished(final Download d) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				downloads.remove(d);
				if (downloads.isEmpty())
					stopSelf();
			}
		});
	}

	/**
	 * One download request. Overwrite false keeps an existing file and reports it DOWNLOADED at
	 * once. A non-2xx status or an unacceptable Content-Type is an ERROR; a partial file is
	 * deleted on error or cancel.
	 */
	private class Download implements Runnable {
		final String from;
		final String to;
		final String accept;
		final boolean overwrite;
		final boolean autoplay;
		final ArrayList<String> unacceptable;
		volatile boolean cancelled;

		Download(Intent intent) {
			from = intent.getStringExtra("com.bratania.antitikus.extra.FROM_URI");
			to = intent.getStringExtra("com.bratania.antitikus.extra.TO_PATH");
			accept = intent.getStringExtra("com.bratania.antitikus.extra.ACCEPT_HEADER");
			overwrite = intent.getBooleanExtra("com.bratania.antitikus.extra.OVERWRITE", false);
			autoplay = intent.getBooleanExtra("com.bratania.antitikus.extra.AUTOPLAY", false);
			unacceptable = intent.getStringArrayListExtra("com.bratania.antitikus.extra.UNACCEPTABLE_MIME_TYPES");
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			File dest = new File(to);
			boolean writing = false;

			try {
				if (!overwrite && dest.exists()) {
					send("com.bratania.antitikus.FileDownloader.broadcast.DOWNLOADED", null);
					return;
				}

				conn = (HttpURLConnection) new URL(from).openConnection();
				if (accept != null)
					conn.setRequestProperty("Accept", accept);

				// getResponseCode sends the request; any status outside 200 to 299, including a
				// redirect the connection did not follow, ends as ERROR.
				int code = conn.getResponseCode();
				if (code < 200 || code > 299) {
					send("com.bratania.antitikus.FileDownloader.broadcast.ERROR", "HTTP " + code + " " + conn.getResponseMessage() + " for " + from);
					return;
				}

				String type = conn.getContentType();
				if (type != null && unacceptable != null) {
					// Parameters after ';' are dropped and the rest is lower-cased, so "Text/HTML;
					// charset=utf-8" is compared as "text/html".
					if (type.indexOf(';') >= 0)
						type = type.substring(0, type.indexOf(';'));
					type = type.trim().toLowerCase(Locale.US);
					if (unacceptable.contains(type)) {
						send("com.bratania.antitikus.FileDownloader.broadcast.ERROR", "Unacceptable content type " + type + " for " + from);
						return;
					}
				}

				// A cancel that arrived during the request ends the run here, before the target
				// file is opened.
				if (cancelled) {
					send("com.bratania.antitikus.FileDownloader.broadcast.CANCELLED", null);
					return;
				}
				send("com.bratania.antitikus.FileDownloader.broadcast.DOWNLOADING", null);

				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(dest);
				// From here on the target file exists and may be partial, so an IOException
				// deletes it.
				writing = true;
				try {
					byte[] buffer = new byte[8192];
					int n;
					// cancelled is checked before each read, so a cancel takes effect within one
					// 8192-byte buffer.
					while (!cancelled && (n = in.read(buffer)) != -1)
						out.write(buffer, 0, n);
				} finally {
					out.close();
					in.close();
				}

				// The loop also ends on cancel, so the flag is checked again; the partial file is
				// removed before CANCELLED goes out.
				if (cancelled) {
					dest.delete();
					send("com.bratania.antitikus.FileDownloader.broadcast.CANCELLED", null);
				} else {
					send("com.bratania.antitikus.FileDownloader.broadcast.DOWNLOADED", null);
				}
			} catch (IOException e) {
				// An error before the copy leaves an existing file untouched; only a file this run
				// opened is deleted.
				if (writing)
					dest.delete();
				send("com.bratania.antitikus.FileDownloader.broadcast.ERROR", e.toString());
			} finally {
				if (conn != null)
					conn.disconnect();
				// Runs on every path, the early returns included, so each started download leaves
				// the list exactly once.
				finished(this);
			}
		}

		private void send(String action, String message) {
			// Every status broadcast carries the request's source, target and autoplay flag, so a
			// receiver can tell which download it reports.
			Intent status = new Intent(action);
			status.addCategory(Intent.CATEGORY_DEFAULT);
			status.putExtra("com.bratania.antitikus.extra.FROM_URI", from);
			status.putExtra("com.bratania.antitikus.extra.TO_PATH", to);
			status.putExtra("com.bratania.antitikus.extra.AUTOPLAY", autoplay);
			if (message != null)
				status.putExtra("com.bratania.antitikus.extra.ERROR_MESSAGE", message);
			sendBroadcast(status);
		}
	}
}
