/*
 * Deletes one file off the main thread. execute starts a fresh thread for each path; that thread
 * calls File.delete and posts the result back through a main-looper handler, so the callback can
 * touch views. Each call runs on its own, and nothing orders or cancels them.
 */
package com.bratania.antitikus;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a worker thread and tells the callback, on the main thread, whether it
 * worked.
 */
public class FileDeleteTask {

	/** Told on the main thread once the delete has run. */
	public interface Callback {
		void onDeleted(boolean deleted);
	}

	private final Callback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	public void execute(String path) {
		new Thread(new Delete(path)).start();
	}

	private class Delete implements Runnable {
		private final String path;

		Delete(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			final boolean deleted = new File(path).delete();

			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onDeleted(deleted);
				}
			});
		}
	}
}
