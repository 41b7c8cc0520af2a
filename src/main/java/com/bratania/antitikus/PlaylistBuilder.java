/*
 * Assembles a Playlist from settings gathered by chained setters, each returning the builder so
 * calls can be linked; build may follow any subset of them. Mode defaults to SEQUENTIAL, repeat to
 * OFF and type to AUTOMATIC. An activity both names the playlist's class and decides whether the
 * track arrays are loaded now.
 */
package com.bratania.antitikus;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

/**
 * Builds a Playlist. With setActivity the items come from the Audio158906_track_* arrays at
 * once; without, build gives the empty base that the PlaylistManager's EXPAND fills.
 */
public class PlaylistBuilder {
	private final Context context;
	private String path;
	private AudioType type = AudioType.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String activityClassName;
	private Activity activity;

	public PlaylistBuilder(Context context) {
		this.context = context;
	}

	public PlaylistBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	public PlaylistBuilder setType(AudioType type) {
		this.type = type;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistBuilder setActivityClassName(String activityClassName) {
		this.activityClassName = activityClassName;
		return this;
	}

	public PlaylistBuilder setActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	/** Null when the track arrays cannot be read. */
	public Playlist build() {
		// An explicit class name wins over the activity's own class, so setting both keeps the
		// explicit one.
		String className = activityClassName;

		if(className == null && activity != null) {
			className = activity.getClass().getName();
		}

		Playlist playlist = new Playlist(path, className, type);
		playlist.setPlaylistMode(playlistMode);
		playlist.setRepeatMode(repeatMode);

		if(activity != null) {
			try {
				// Reads through the builder's context, not the activity; either lookup failure
				// drops the whole playlist instead of returning this one.
				playlist.addItems(context.getResources(),
						R.array.Audio158906_track_files,
						R.array.Audio158906_track_titles,
						R.array.Audio158906_track_descriptions,
						R.array.Audio158906_track_types);
			}
			catch(Resources.NotFoundException e) {
				return null;
			}
			catch(IllegalArgumentException e) {
				return null;
			}
		}

		return playlist;
	}
}
