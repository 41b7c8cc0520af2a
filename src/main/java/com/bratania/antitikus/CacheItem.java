/*
 * A Parcelable record of one cache entry that travels between components as a parcel.
 * writeToParcel and CREATOR must write and read the fields in the same order, or every field after
 * the mismatch is misread.
 */
package com.bratania.antitikus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache: the remote uri, the local file path, the status, the download
 * progress and whether the file was downloaded completely.
 */
public class CacheItem implements Parcelable {

	private static final CacheItem EMPTY = new CacheItem("");

	String uri;
	String path = "";
	CacheStatus status = CacheStatus.NONE;
	int progress;
	boolean completed;

	CacheItem(String uri) {
		this.uri = uri;
	}

	CacheItem(String uri, String path, CacheStatus status, int progress, boolean completed) {
		this.uri = uri;
		this.path = path;
		this.status = status;
		this.progress = progress;
		this.completed = completed;
	}

	/**
	 * The shared item returned for a uri that is not in the cache. Never stored in a map.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(path);
		// The status is written as its name and rebuilt with CacheStatus.valueOf, so it must be
		// non-null when the item is parcelled.
		dest.writeString(status.name());
		dest.writeInt(progress);
		dest.writeInt(completed ? 1 : 0);
	}

	public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
		@Override
		public CacheItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, matching the write order: uri, path, status,
			// progress, then completed stored as 1 or 0.
			return new CacheItem(in.readString(), in.readString(), CacheStatus.valueOf(in.readString()), in.readInt(), in.readInt() != 0);
		}

		@Override
		public CacheItem[] newArray(int size) {
			return new CacheItem[size];
		}
	};
}
