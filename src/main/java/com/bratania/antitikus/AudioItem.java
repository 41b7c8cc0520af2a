/*
 * Holds one playlist track with no null fields, and converts it to and from JSON and Parcel forms.
 */
package com.bratania.antitikus;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: its uri (an asset file name relative to the playlist folder, or a web
 * uri), title, description and type.
 */
public class AudioItem implements Parcelable {
	private final String uri;
	private final String title;
	private final String description;
	private final AudioType type;

	/** An AUTOMATIC (or null) type is worked out from the uri. */
	public AudioItem(String uri, String title, String description, AudioType type) {
		this.uri = (uri != null) ? uri : "";
		this.title = (title != null) ? title : "";
		this.description = (description != null) ? description : "";
		// Example: a null type with the uri song.mp3 takes whatever AudioType.fromFile returns for
		// song.mp3; null strings become empty, so the getters never return null.
		this.type = (type == null || type == AudioType.AUTOMATIC) ? AudioType.fromFile(this.uri) : type;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/* Album, artist and year are not known from the track arrays. */
	public String getAlbum() {
		return "";
	}

	public String getArtist() {
		return "";
	}

	public String getYear() {
		return "";
	}

	public AudioType getType() {
		return type;
	}

	public boolean isWebLink() {
		// Decided from the uri alone, whatever type is stored.
		return AudioType.isWebUri(uri);
	}

	public boolean isDownloadable() {
		return type == AudioType.REMOTE_FILE;
	}

	public boolean isAsset() {
		return type == AudioType.ASSET;
	}

	/** Same uri, title, description and type; two nulls are the same. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if(a == b) {
			return true;
		}

		if(a == null || b == null) {
			return false;
		}

		// Uses equals on the strings and identity on the enum; since no field can be null, no
		// further checks are needed.
		return a.uri.equals(b.uri) && a.title.equals(b.title) &&
				a.description.equals(b.description) && a.type == b.type;
	}

	JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("uri", uri);
		json.put("title", title);
		json.put("description", description);
		// The resolved type is written, so reading it back keeps it unless it is AUTOMATIC.
		json.put("type", type.name());
		return json;
	}

	static AudioItem fromJSON(JSONObject json) throws JSONException {
		// The uri is required and throws when missing; title and description default to empty
		// strings and the type to AUTOMATIC, which the constructor then resolves.
		return new AudioItem(
				json.getString("uri"),
				json.optString("title"),
				json.optString("description"),
				AudioType.valueOf(json.optString("type", AudioType.AUTOMATIC.name())));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// Fields are written in the order createFromParcel reads them, so a change on one side
		// needs the same change on the other.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			return new AudioItem(source.readString(), source.readString(), source.readString(),
					AudioType.valueOf(source.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
