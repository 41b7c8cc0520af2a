/*
 * Keeps the download state of each uri for the audio cache: its path, status, progress and whether
 * the download finished. Reads never create entries and return an empty item for an unknown uri,
 * while every setter creates the entry on first use. The map travels between components as a
 * Parcelable and is stored as JSON text through toJson and fromJson. Only status changes reach the
 * listener.
 */
package com.bratania.antitikus;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache as a map uri -> CacheItem. Setters create the item when it is missing. The
 * listener hears status changes; it is not parcelled or saved.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/** A shared empty map, replaced by AudioCacheService with a fresh one. */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * On Android java.io.tmpdir is the app's cache folder, so no Context is needed.
	 */
	@Override
	public String getCachePath() {
		// The cache folder is not created here; generateFileName only builds paths inside it.
		return new File(System.getProperty("java.io.tmpdir"), "com.bratania.antitikus.cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public CacheItem getItem(String id) {
		CacheItem item = items.get(id);
		// Missing uris yield CacheItem.empty() rather than null, so getStatus and getFilePath read
		// its fields without a null check.
		return (item != null ? item : CacheItem.empty());
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		// Only a finished download counts as cached; an entry still in progress is contained but
		// not cached.
		return (item != null && item.completed);
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public String getFileName(String uri) {
		return new File(getItem(uri).path).getName();
	}

	@Override
	public void setProgress(String uri, int progress) {
		// Progress alone never notifies the listener; setProgressStatus does so through setStatus,
		// and only when the status changes.
		obtain(uri).progress = progress;
	}

	@Override
	public void setProgressStatus(String uri, int progress, CacheStatus status) {
		obtain(uri).progress = progress;
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		CacheItem item = obtain(uri);

		// Setting the same status again changes nothing and does not call the listener.
		if (item.status != status) {
			item.status = status;
			if (listener != null)
				listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public void setPath(String uri, String filepath) {
		obtain(uri).path = filepath;
	}

	@Override
	public void setCompleted(String id, boolean completed) {
		obtain(id).completed = completed;
	}

	/**
	 * Hex hash of the uri plus the uri's extension; "_1", "_2"... is added until no file has the
	 * name.
	 */
	@Override
	public String generateFileName(String uri) {
		String ext = "";
		String segment = Uri.parse(uri).getLastPathSegment();
		// Example: for a uri ending in song.mp3 the extension is .mp3, while a segment such as
		// .ogg, with the dot at index 0, gives no extension.
		if (segment != null && segment.lastIndexOf('.') > 0)
			ext = segment.substring(segment.lastIndexOf('.'));

		String base = Integer.toHexString(uri.hashCode());
		File file = new File(getCachePath(), base + ext);
		// If the hashed name exists, base_1, then base_2 and so on are tried; the full path under
		// the cache folder is returned, not just the name.
		for (int i = 1; file.exists(); i++)
			file = new File(getCachePath(), base + "_" + i + ext);

		return file.getPath();
	}

	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * The file form used by AudioCacheSaver: {"items":[{"uri","path","status","progress",
	 * "completed"}, ...]}, status by name.
	 */
	String toJson() throws JSONException {
		JSONArray list = new JSONArray();
		for (CacheItem item : items.values()) {
			JSONObject o = new JSONObject();
			o.put("uri", item.uri);
			o.put("path", item.path);
			o.put("status", item.status.name());
			o.put("progress", item.progress);
			o.put("completed", item.completed);
			list.put(o);
		}
		return new JSONObject().put("items", list).toString();
	}

	/** Reads the form toJson writes. */
	static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONArray list = new JSONObject(text).getJSONArray("items");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			// Every field is required, and a missing key throws JSONException.
			CacheItem item = new CacheItem(o.getString("uri"), o.getString("path"), CacheStatus.valueOf(o.getString("status")), o.getInt("progress"), o.getBoolean("completed"));
			// Items are keyed by their own uri, so when a uri appears twice in the file the last
			// one is kept.
			map.items.put(item.uri, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count goes first so createFromParcel knows how many items to read; the listener is
		// not written.
		dest.writeInt(items.size());
		for (CacheItem item : items.values())
			item.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				CacheItem item = CacheItem.CREATOR.createFromParcel(in);
				map.items.put(item.uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
