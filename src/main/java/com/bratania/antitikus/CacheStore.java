/*
 * Contract for the audio cache, keyed by remote uri. Readers fall back to CacheItem.empty() and
 * empty strings rather than null. The setters each update one field of an entry, and status
 * changes go to the single listener set through setListener.
 */
package com.bratania.antitikus;

/**
 * The audio cache: for each remote uri, the local file it is downloaded to and its state.
 */
public interface CacheStore {

	/** Folder the cached files go to. */
	String getCachePath();

	/** Listener told on status changes, or null for none. */
	void setListener(CacheListener listener);

	/** The item for the uri, or CacheItem.empty() when there is none. */
	CacheItem getItem(String id);

	/**
	 * contains only tells whether an entry exists; isCached also requires that its download
	 * completed.
	 */
	boolean contains(String uri);

	/** True when the item exists and its download completed. */
	boolean isCached(String uri);

	CacheStatus getStatus(String uri);

	/** Full path of the local file, "" when none. */
	String getFilePath(String uri);

	/** File name part of the local file path, "" when none. */
	String getFileName(String uri);

	void setProgress(String uri, int progress);

	void setProgressStatus(String uri, int progress, CacheStatus status);

	void setStatus(String uri, CacheStatus status);

	void setPath(String uri, String filepath);

	void setCompleted(String id, boolean completed);

	/** A path in the cache folder that no file has yet, keeping the uri's extension. */
	String generateFileName(String uri);
}
