/*
 * Holds the tracks of one playlist and walks them in a playing order. In SHUFFLE mode,
 * shuffleOrder maps positions to item indexes; otherwise a position is the index itself.
 * moveToNext and moveToPrevious turn the current index into a position with positionOf, step it,
 * apply the repeat rules and map it back with indexAt. Items come from resource arrays through
 * addItems, or from toJSON's saved form through fromJSON. Both rebuild or check the order, so its
 * length keeps matching the items.
 */
package com.bratania.antitikus;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of AudioItems with a current track, player state, repeat and playlist modes and a
 * shuffle order. Its path names the source and the asset folder of ASSET tracks; path and
 * activity class name tell which playlists are comparable.
 */
public class Playlist {
	private final String path;
	private final String activityClassName;
	/** Type for AUTOMATIC or empty type entries; AUTOMATIC works each out from its file. */
	private final AudioType type;
	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	private AudioState state = AudioState.Idle;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	/** Item indexes in shuffled order; always as long as items. */
	private int[] shuffleOrder = new int[0];

	public Playlist(String path, String activityClassName, AudioType type) {
		this.path = path;
		this.activityClassName = activityClassName;
		// A null type is stored as AUTOMATIC, so toJSON's type.name() never meets null.
		this.type = (type != null) ? type : AudioType.AUTOMATIC;
	}

	/** The asset folder of the ASSET tracks: the path. */
	public String getFolder() {
		return path;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Takes a valid index or -1; other values are ignored. */
	public void setCurrentIndex(int index) {
		// Out-of-range values are dropped rather than clamped, so a stale saved index leaves
		// currentIndex at -1.
		if(index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioState getState() {
		return state;
	}

	public void setState(AudioState state) {
		this.state = state;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
	}

	/** Makes a new random shuffle order. */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>();

		for(int i = 0; i < items.size(); i++) {
			order.add(i);
		}

		// Example: with three items the order may come out as 2, 0, 1; the previous order is
		// replaced, not shuffled further.
		Collections.shuffle(order);

		shuffleOrder = new int[order.size()];

		for(int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = order.get(i);
		}
	}

	/** The item index played at a position of the playing order. */
	private int indexAt(int position) {
		// In SHUFFLE mode position must be below shuffleOrder.length, which addItems and fromJSON
		// keep equal to size().
		return (playlistMode == PlaylistMode.SHUFFLE) ? shuffleOrder[position] : position;
	}

	/** Position of an item index in the playing order, -1 when not there. */
	private int positionOf(int index) {
		if(playlistMode != PlaylistMode.SHUFFLE) {
			return isValidIndex(index) ? index : -1;
		}

		for(int i = 0; i < shuffleOrder.length; i++) {
			if(shuffleOrder[i] == index) {
				return i;
			}
		}

		return -1;
	}

	/** Whether both play the same items in the same order. */
	public boolean isSameOrder(Playlist other) {
		if(other == null || other.size() != size()) {
			return false;
		}

		// Compares the item index at each position, so two shuffled copies match only with the
		// same permutation; the items themselves are not compared.
		for(int i = 0; i < size(); i++) {
			if(indexAt(i) != other.indexAt(i)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Moves to the previous track of the playing order; before the first wraps to the last only
	 * with ALL_TRACKS. Without a current track it moves to the first.
	 */
	public boolean moveToPrevious() {
		if(items.isEmpty()) {
			return false;
		}

		// With no current track positionOf gives -1, so position becomes -2, which the next branch
		// turns into position 0.
		int position = positionOf(currentIndex) - 1;

		if(position == -2) {
			position = 0;
		}
		else if(position < 0) {
			if(repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}

			position = items.size() - 1;
		}

		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the next track of the playing order. A completed track with ONE_TRACK stays;
	 * past the last wraps to the first only with ALL_TRACKS, else returns false.
	 */
	public boolean moveToNext(AdvanceReason reason) {
		if(items.isEmpty()) {
			return false;
		}

		// Under ONE_TRACK only a COMPLETED advance repeats the track; any other reason moves on as
		// usual.
		if(reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}

		// With no current track positionOf gives -1, so the move lands on position 0, the first
		// track of the playing order.
		int position = positionOf(currentIndex) + 1;

		// Example with 3 items: from position 2 the next is 3, which wraps to 0 under ALL_TRACKS;
		// otherwise the method returns false and the index is unchanged.
		if(position >= items.size()) {
			if(repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}

			position = 0;
		}

		currentIndex = indexAt(position);
		return true;
	}

	/** Index of the first item the same as the given one, -1 when none. */
	public int indexOf(AudioItem item) {
		for(int i = 0; i < items.size(); i++) {
			// AudioItem.isSame decides the match, so when several items match, the lowest index is
			// returned.
			if(AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}

		return -1;
	}

	public int indexOfUri(String uri) {
		for(int i = 0; i < items.size(); i++) {
			if(items.get(i).getUri().equals(uri)) {
				return i;
			}
		}

		return -1;
	}

	/** The key AudioCacheService stores the item under: its uri; null for an invalid index. */
	public String getCacheKey(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.getUri() : null;
	}

	private static boolean equal(String a, String b) {
		// Null-safe string equality: two nulls count as equal, so two playlists with no path are
		// still comparable.
		return (a == null) ? b == null : a.equals(b);
	}

	/** Same source: same path and activity class name. */
	public boolean isComparable(Playlist other) {
		return other != null && equal(path, other.path) && equal(activityClassName, other.activityClassName);
	}

	/** The same object, or comparable with the same item uris in the same order. */
	public boolean isSameAs(Playlist other) {
		if(other == this) {
			return true;
		}

		if(!isComparable(other) || other.size() != size()) {
			return false;
		}

		for(int i = 0; i < size(); i++) {
			// Only uris are compared, so the same tracks with other titles or types still count as
			// the same playlist.
			if(!items.get(i).getUri().equals(other.items.get(i).getUri())) {
				return false;
			}
		}

		return true;
	}

	/** Called before comparing playlists. The comparisons keep no state, so nothing to do. */
	public static void prepareComparison() {
	}

	/** Whether the playlist is built through the PlaylistManager: the track files array has entries. */
	public static boolean isExpandable(Context context) {
		try {
			return context.getResources().getStringArray(R.array.Audio158906_track_files).length > 0;
		}
		catch(Resources.NotFoundException e) {
			return false;
		}
	}

	/**
	 * Appends one item per entry of the parallel files, titles, descriptions and types arrays.
	 * Throws Resources.NotFoundException for a missing array, IllegalArgumentException when the
	 * arrays differ in length or a type entry is no AudioType name.
	 */
	void addItems(Resources res, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		String[] files = res.getStringArray(filesResId);
		String[] titles = res.getStringArray(titlesResId);
		String[] descriptions = res.getStringArray(descriptionsResId);
		String[] types = res.getStringArray(typesResId);

		// All four arrays are checked before any item is built, so a length mismatch adds nothing.
		if(titles.length != files.length || descriptions.length != files.length || types.length != files.length) {
			throw new IllegalArgumentException("Track arrays differ in length");
		}

		// Items are collected apart and appended only after the loop, so a bad type entry leaves
		// the playlist unchanged.
		ArrayList<AudioItem> added = new ArrayList<AudioItem>();

		for(int i = 0; i < files.length; i++) {
			added.add(new AudioItem(files[i], titles[i], descriptions[i], AudioType.resolve(types[i], type, files[i])));
		}

		items.addAll(added);
		// Adding items changes the size; without this step shuffleOrder would stay shorter than
		// items, and indexAt would run past its end in SHUFFLE mode.
		resetOrder();
	}

	/** Sequential order again, shuffled when in SHUFFLE mode. */
	private void resetOrder() {
		if(playlistMode == PlaylistMode.SHUFFLE) {
			shuffle();
		}
		else {
			shuffleOrder = new int[items.size()];

			for(int i = 0; i < shuffleOrder.length; i++) {
				shuffleOrder[i] = i;
			}
		}
	}

	/** The saved form: source, modes, current index, shuffle order and items. */
	JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// JSONObject.put with a null value removes the key, and fromJSON reads a missing key back
		// as null through isNull.
		json.put("path", path);
		json.put("activityClassName", activityClassName);
		json.put("type", type.name());
		json.put("repeatMode", repeatMode.name());
		json.put("playlistMode", playlistMode.name());
		json.put("currentIndex", currentIndex);

		JSONArray order = new JSONArray();

		for(int index : shuffleOrder) {
			order.put(index);
		}

		json.put("shuffleOrder", order);

		JSONArray array = new JSONArray();

		for(AudioItem item : items) {
			array.put(item.toJSON());
		}

		json.put("items", array);
		return json;
	}

	/** Reads toJSON's form back. A shuffle order of another length is rebuilt. */
	static Playlist fromJSON(JSONObject json) throws JSONException {
		// A missing type, repeatMode or playlistMode falls back to AUTOMATIC, OFF or SEQUENTIAL;
		// an unknown name throws IllegalArgumentException from valueOf.
		Playlist playlist = new Playlist(
				json.isNull("path") ? null : json.getString("path"),
				json.isNull("activityClassName") ? null : json.getString("activityClassName"),
				AudioType.valueOf(json.optString("type", AudioType.AUTOMATIC.name())));

		playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		playlist.playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));

		JSONArray array = json.getJSONArray("items");

		for(int i = 0; i < array.length(); i++) {
			playlist.items.add(AudioItem.fromJSON(array.getJSONObject(i)));
		}

		// Set only after the items are loaded, because setCurrentIndex drops any index that is not
		// valid for the current size.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));

		JSONArray order = json.optJSONArray("shuffleOrder");

		// A saved order is reused only when its length matches the items. Example: 4 saved indexes
		// for 5 items are discarded and the order is rebuilt, reshuffled in SHUFFLE mode.
		if(order != null && order.length() == playlist.items.size()) {
			playlist.shuffleOrder = new int[order.length()];

			for(int i = 0; i < order.length(); i++) {
				playlist.shuffleOrder[i] = order.getInt(i);
			}
		}
		else {
			playlist.resetOrder();
		}

		return playlist;
	}
}
