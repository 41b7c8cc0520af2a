package com.bratania.antitikus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound and started service that owns the audio cache map, routes CacheStore calls to it, and
 * turns downloader, saver and loader broadcasts into AudioCache broadcasts. The save, load and
 * pending-load fields below are shared with the three receivers, which read and clear them.
 */
public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Name of the cache file last loaded. Empty means none, so requestLoad loads at once instead
	 * of saving first.
	 */
	String loadedFile = "";
	/**
	 * Null until onCreate clears it. loadCache and AudioCacheLoaderReceiver match names against
	 * it.
	 */
	String loadingFile;
	/**
	 * File to load once the save of loadedFile ends. Empty means nothing is waiting.
	 */
	String pendingLoad = "";

	boolean loading;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	private final Handler handler = new Handler();
	CacheListener listener;

	String savingFile;
	boolean saving;

	/**
	 * Replaced by the map from each finished load and set to null in onDestroy. That is why every
	 * CacheStore method below checks for null and falls back to an empty value.
	 */
	CacheStore cache = new AudioCacheMap();

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#getCachePath()
	*/
	@Override
	public final String getCachePath() {
		return (cache != null ? cache.getCachePath() : "");
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#setListener(com.bratania.antitikus.CacheListener)
	*/
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#getItem(java.lang.String)
	*/
	@Override
	public final CacheItem getItem(String id) {
		return (cache != null ? cache.getItem(id) : CacheItem.empty());
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#contains(java.lang.String)
	*/
	@Override
	public final boolean contains(String uri) {
		return (cache != null ? cache.contains(uri) : false);
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#isCached(java.lang.String)
	*/
	@Override
	public final boolean isCached(String uri) {
		return (cache != null ? cache.isCached(uri) : false);
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#getStatus(java.lang.String)
	*/
	@Override
	public final CacheStatus getStatus(String uri) {
		return (cache != null ? cache.getStatus(uri) : CacheStatus.NONE);
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#getFilePath(java.lang.String)
	*/
	@Override
	public final String getFilePath(String uri) {
		return (cache != null ? cache.getFilePath(uri) : "");
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#getFileName(java.lang.String)
	*/
	@Override
	public final String getFileName(String uri) {
		return (cache != null ? cache.getFileName(uri) : "");
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#setProgress(java.lang.String, int)
	*/
	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null)
			cache.setProgress(uri, progress);
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#setProgressStatus(java.lang.String, int, com.bratania.antitikus.CacheStatus)
	*/
	@Override
	public final void setProgressStatus(String uri, int progress, CacheStatus status) {
		if (cache != null)
			cache.setProgressStatus(uri, progress, status);
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#setStatus(java.lang.String, com.bratania.antitikus.CacheStatus)
	*/
	@Override
	public final void setStatus(String uri, CacheStatus status) {
		if (cache != null)
			cache.setStatus(uri, status);
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#setPath(java.lang.String, java.lang.String)
	*/
	@Override
	public final void setPath(String uri, String filepath) {
		if (cache != null)
			cache.setPath(uri, filepath);
	}

	/* (non-Javadoc)
	* @see com.bratania.antitikus.CacheStore#setCompleted(java.lang.String, boolean)
	*/
	@Override
	public final void setCompleted(String id, boolean completed) {
		if (cache != null)
			cache.setCompleted(id, completed);
	}

	/**
	 * Cancel an active download request
	 * 
	 * @param uri
	 */
	public final void cancelDownload(String uri) {
		// null or empty uri
		if (cache == null || uri == null || uri.length() <= 0)
			return;
		// get the status
		CacheStatus st = cache.getStatus(uri);
		// Only an item in DOWNLOADING state gets a cancel request. A QUEUED item is not cancelled
		// here.
		if (st == CacheStatus.DOWNLOADING) {
			// ask the downloader to cancel our request
			final Intent service = new Intent("com.bratania.antitikus.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
			service.putExtra("com.bratania.antitikus.extra.FROM_URI", uri);

			startService(service);
		}
	}

	/**
	 * Delete an audio file from cache directory.
	 * 
	 * @param audioUri
	 * @return false if the request could not be handled
	 */
	public final boolean deleteCachedFile(final String audioUri) {
		// null or empty uri, no network or not cached
		if (cache == null || audioUri == null || audioUri.length() <= 0 || NetworkChecker.isAvailable() == false || !cache.isCached(audioUri))
			return false;

		// Deletion runs in FileDeleteTask, so true only means the request was taken. True is also
		// returned when no path is stored.
		String path = cache.getFilePath(audioUri);
		File audioFile;

		// delete the path
		if (path != null && path.length() > 0) {
			audioFile = new File(path);
			if (audioFile.exists()) {
				FileDeleteTask task = new FileDeleteTask(new ServiceDeleteCallback(this, audioUri, path));

				task.execute(path);
			} else {
				// status ready, incomplete
				cache.setCompleted(audioUri, false);
				cache.setStatus(audioUri, CacheStatus.READY);
			}
		}

		return true;
	}

	@Override
	public final String generateFileName(String uri) {
		return (cache != null ? cache.generateFileName(uri) : "");
	}

	/**
	 * Downloads file from the given uri into calculated filename on cache directory.
	 * 
	 * @param uri
	 * @param overwrite
	 * @param autoplay
	 * @return true if the file is already cached or the download was requested
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
		// null or empty uri
		if (cache == null || uri == null || uri.length() <= 0)
			return false;

		// it's already in cache
		if (!overwrite && cache.isCached(uri)) {
			// If the stored file no longer exists on disk, the item falls through and is
			// downloaded again.
			final String dest = cache.getFilePath(uri);
			File destFile = new File(dest);

			// it's already completed
			if (destFile.exists()) {
				// set the status
				cache.setStatus(uri, CacheStatus.READY);
				// send already in cache broadcast
				final Intent status = new Intent("com.bratania.antitikus.AudioCache.broadcast.ALREADY_IN_CACHE");
				status.addCategory(Intent.CATEGORY_DEFAULT);
				status.putExtra("com.bratania.antitikus.extra.FROM_URI", uri);
				status.putExtra("com.bratania.antitikus.extra.TO_PATH", dest);
				status.putExtra("com.bratania.antitikus.extra.AUTOPLAY", autoplay);
				sendBroadcast(status);
				return true;
			}
		}
		// we're not connected to the internet
		if (!NetworkChecker.isAvailable())
			return false;

		// set the status to queued, wait to be fetched by FileDownloader
		cache.setStatus(uri, CacheStatus.QUEUED);

		// create cache directory, if not exists yet
		File file = new File(cache.getCachePath());
		// The result is ignored. An existing directory also makes mkdirs return false.
		file.mkdirs();

		// generate the destination file name
		String to = cache.generateFileName(uri);
		// The path must be stored before the intent is built, because TO_PATH is read back from
		// the cache and not from this variable.
		cache.setPath(uri, to);

		final Intent service = new Intent(this, FileDownloader.class);

		service.putExtra("com.bratania.antitikus.extra.FROM_URI", uri);
		service.putExtra("com.bratania.antitikus.extra.TO_PATH", cache.getFilePath(uri));
		service.putExtra("com.bratania.antitikus.extra.ACCEPT_HEADER", "audio/*");
		service.putExtra("com.bratania.antitikus.extra.AUTOPLAY", autoplay);
		// The downloader is always told not to overwrite. The overwrite argument only decides
		// whether the already-cached shortcut above is skipped.
		service.putExtra("com.bratania.antitikus.extra.OVERWRITE", false);
		
		ArrayList<String> blockedTypes = new ArrayList<String>();
		blockedTypes.add("text/html");
		service.putStringArrayListExtra("com.bratania.antitikus.extra.UNACCEPTABLE_MIME_TYPES", blockedTypes);
		
		startService(service);
		return true;
	}

	/**
	 * Default handling on Error broadcast.
	 */
	final void broadcastError() {
		Intent st = new Intent("com.bratania.antitikus.AudioCache.broadcast.ERROR");
		st.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is present but empty here, unlike in broadcastFileError.
		st.putExtra("com.bratania.antitikus.extra.FILE", "");
		sendBroadcast(st);
	}

	/**
	 * Broadcast error message.
	 * 
	 * @param file
	 * @param msg
	 */
	final void broadcastErrorMessage(String file, String msg) {
		Intent st = new Intent("com.bratania.antitikus.AudioCache.broadcast.ERROR");
		st.addCategory(Intent.CATEGORY_DEFAULT);
		st.putExtra("com.bratania.antitikus.extra.ERROR_MESSAGE", msg);
		st.putExtra("com.bratania.antitikus.extra.FILE", file);
		sendBroadcast(st);
	}

	/**
	 * Boradcasts a delete file message.
	 * 
	 * @param uri
	 * @param filepath
	 */
	final void broadcastDeleted(String uri, String filepath) {
		final Intent status = new Intent("com.bratania.antitikus.AudioCache.broadcast.DELETED");
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra("com.bratania.antitikus.extra.FROM_URI", uri);
		status.putExtra("com.bratania.antitikus.extra.TO_PATH", filepath);
		sendBroadcast(status);
	}

	/**
	 * Broadcasts a status change message.
	 * 
	 * @param uri
	 * @param status
	 */
	final void broadcastStatusChange(String uri, CacheStatus status) {
		final Intent s = new Intent("com.bratania.antitikus.AudioCache.broadcast.STATUS_CHANGE");
		s.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum name, so receivers convert it back with
		// CacheStatus.valueOf.
		s.putExtra("com.bratania.antitikus.extra.STATUS", status.name());
		s.putExtra("com.bratania.antitikus.extra.FILE", uri);
		sendBroadcast(s);
	}

	/**
	 * Broadcast a downloaded message.
	 * 
	 * @param fromUri
	 * @param toPath
	 * @param autoplay
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		final Intent status = new Intent("com.bratania.antitikus.AudioCache.broadcast.DOWNLOADED");
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra("com.bratania.antitikus.extra.FROM_URI", fromUri);
		status.putExtra("com.bratania.antitikus.extra.TO_PATH", toPath);
		status.putExtra("com.bratania.antitikus.extra.AUTOPLAY", autoplay);
		sendBroadcast(status);
	}

	/**
	 * Broadcast a downloading message.
	 * 
	 * @param fromUri
	 * @param toPath
	 */
	final void broadcastDownloading(String fromUri, String toPath) {
		final Intent p = new Intent("com.bratania.antitikus.AudioCache.broadcast.DOWNLOADING");
		p.addCategory(Intent.CATEGORY_DEFAULT);
		p.putExtra("com.bratania.antitikus.extra.FROM_URI", fromUri);
		p.putExtra("com.bratania.antitikus.extra.TO_PATH", toPath);
		sendBroadcast(p);
	}

	/**
	 * Broadcast a cache saved message.
	 * 
	 * @param filename
	 */
	final void broadcastSaved(String filename) {
		final Intent s = new Intent("com.bratania.antitikus.AudioCache.broadcast.SAVED");
		s.addCategory(Intent.CATEGORY_DEFAULT);
		s.putExtra("com.bratania.antitikus.extra.FILENAME", filename);
		sendBroadcast(s);
	}

	/**
	 * Broadcast a cache loaded message.
	 * 
	 * @param filename
	 */
	final void broadcastLoaded(String filename) {
		final Intent s = new Intent("com.bratania.antitikus.AudioCache.broadcast.LOADED");
		s.addCategory(Intent.CATEGORY_DEFAULT);
		s.putExtra("com.bratania.antitikus.extra.FILENAME", filename);
		sendBroadcast(s);
	}

	/**
	 * Broadcast a cancelled save or load message.
	 * 
	 * @param filename
	 */
	final void broadcastCancelled(String filename) {
		final Intent s = new Intent("com.bratania.antitikus.AudioCache.broadcast.CANCELLED");
		s.addCategory(Intent.CATEGORY_DEFAULT);
		s.putExtra("com.bratania.antitikus.extra.FILENAME", filename);
		sendBroadcast(s);
	}

	/**
	 * Broadcast an error for the given file.
	 * 
	 * @param file
	 */
	final void broadcastFileError(String file) {
		Intent st = new Intent("com.bratania.antitikus.AudioCache.broadcast.ERROR");
		st.addCategory(Intent.CATEGORY_DEFAULT);
		st.putExtra("com.bratania.antitikus.extra.FILE", file);
		sendBroadcast(st);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		// START does nothing beyond starting the service. onCreate runs on the first start.
		if (action.equals("com.bratania.antitikus.AudioCache.action.START")) {

		} else if (action.equals("com.bratania.antitikus.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty name falls back to the default cache file. LOAD_CACHE uses the
			// same default.
			String filename = intent.getStringExtra("com.bratania.antitikus.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.bratania.antitikus_cache.dat";

			saveCache(filename);
		} else if (action.equals("com.bratania.antitikus.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.bratania.antitikus.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.bratania.antitikus_cache.dat";

			loadCache(filename);
		} else if (action.equals("com.bratania.antitikus.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.bratania.antitikus.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.bratania.antitikus.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.bratania.antitikus.extra.OVERWRITE", false);
			boolean replay = intent.getBooleanExtra("com.bratania.antitikus.extra.AUTOPLAY", false);

			startDownload(uri, overwrite, replay);
		} else if (action.equals("com.bratania.antitikus.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.bratania.antitikus.extra.FROM_URI");

			deleteCachedFile(uri);
		}

		// The service is not restarted with a null intent after being killed, so intent is never
		// null above.
		return START_NOT_STICKY;
	}

	/**
	 * Skipped while the same file is already being saved. The cast requires cache to be an
	 * AudioCacheMap, the Parcelable type carried in the extra.
	 */
	private void saveCache(String filename) {
		// null, empty or already saving request to same file
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
			return;

		final Intent service = new Intent(this, AudioCacheSaver.class);
		service.putExtra("com.bratania.antitikus.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		service.putExtra("com.bratania.antitikus.extra.FILENAME", filename);

		// set the state
		saving = true;
		// Set before startService, so a repeat request for the same file is dropped until
		// AudioCacheSaverReceiver clears it.
		savingFile = filename;
		// start the save service
		startService(service);
	}

	/**
	 * Skipped while the same file is loading. A finished load replaces cache in
	 * AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {
		// null, empty or already loading request
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile))
			return;

		final Intent service = new Intent(this, AudioCacheLoader.class);
		service.putExtra("com.bratania.antitikus.extra.FILENAME", filename);
		// set the state
		loading = true;
		loadingFile = filename;
		// start the load service
		startService(service);

		// remove previous load
		if (filename.equals(pendingLoad)) {
			pendingLoad = "";
		}
	}

	/**
	 * Switches the working cache to filename. If another file is loaded, that file is saved first
	 * and filename waits in pendingLoad. AudioCacheSaverReceiver then starts the load after any
	 * save outcome: saved, cancelled or error.
	 */
	public final void requestLoad(String filename) {
		// null or empty file name to load
		if (filename == null || filename.length() <= 0)
			return;

		// nothing loaded yet, just load
		if (loadedFile == null || loadedFile.length() == 0) {
			// null, empty or already loading request
			loadCache(filename);
		} else if (!filename.equals(loadedFile)) {
			// save the loaded cache first, then load the pending file
			this.pendingLoad = filename;
			// If a save of loadedFile is already running, saveCache returns early. The outcome of
			// the running save still triggers the pending load.
			this.saveCache(loadedFile);
		} else {
			// it's already loaded
			this.pendingLoad = "";
		}
	}

	@Override
	public void onCreate() {
		// A null cache or the shared EMPTY_CACHE instance is replaced with a fresh map.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE)
			this.cache = new AudioCacheMap();

		this.cache.setListener(new ServiceCacheListener(this));

		// Each receiver is created and registered once. onDestroy unregisters it and sets it back
		// to null.
		if (downloaderReceiver == null) {
			// downloader receiver -> file downloader
			final IntentFilter filter = new IntentFilter("com.bratania.antitikus.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.bratania.antitikus.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.bratania.antitikus.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.bratania.antitikus.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// create the receiver
			downloaderReceiver = new FileDownloaderReceiver(this);

			if (downloaderReceiver != null) {
				// register the receiver
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			// saver receiver -> audio cache save to file service
			final IntentFilter saverFilter = new IntentFilter("com.bratania.antitikus.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.bratania.antitikus.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.bratania.antitikus.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// create the receiver
			saverReceiver = new AudioCacheSaverReceiver(this);

			if (saverReceiver != null) {
				// register the receiver
				registerAppReceiver(saverReceiver, saverFilter);
				// clear the state
				saving = false;
				savingFile = "";

			}
		}

		if (loaderReceiver == null) {
			// loader receiver -> audio cache load from file service
			final IntentFilter loadFilter = new IntentFilter("com.bratania.antitikus.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.bratania.antitikus.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.bratania.antitikus.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// create the receiver
			loaderReceiver = new AudioCacheLoaderReceiver(this);

			if (loaderReceiver != null) {
				// register the receiver
				registerAppReceiver(loaderReceiver, loadFilter);
				// clear the state
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * From Android 13 an export flag can be passed, and apps targeting Android 14 must pass one
	 * here or registration throws. NOT_EXPORTED limits delivery to broadcasts from this app and
	 * the system. Older versions take no flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so the final save below gets no SAVED handling and any
		// pending load is dropped.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			//state clearance
			saving = false;
			// Clearing savingFile also keeps saveCache(loadedFile) below from being skipped as a
			// duplicate. An empty loadedFile makes that call do nothing.
			savingFile = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			// state clearance
			loading = false;
			loadingFile = "";
		}

		// save the current working cache
		saveCache(loadedFile);
		// remove references..
		if (cache != null)
			cache.setListener(null);
		// From here on every CacheStore method returns its empty default.
		cache = null;
	}

}
