/*
 * Plays playlist tracks with one MediaPlayer at a time. It is driven by start intents for play,
 * pause, stop, previous and next, and by the bound activity through its public methods. Every
 * track goes through playSource, which replaces the player, prepares it asynchronously and lets
 * onPrepared start it; completion asks the playlist for the next index, and failures may skip
 * ahead. Before each move the service writes its state and current index back into the playlist,
 * so the playlist's rules see where playback really is. Broadcasts with category DEFAULT report
 * state, track, text, seek and errors.
 */
package com.bratania.antitikus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound and started service that plays the items of a Playlist with a MediaPlayer. Each state
 * change, new track, seek and error goes out as a broadcast; the playlist's state and current
 * index follow the service. At a track's end it advances by the playlist's repeat and shuffle
 * modes. It also plays downloaded files when the audio cache asks for autoplay.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String PLAY_ACTION = "com.bratania.antitikus.audio.action.PLAY";
	private static final String PAUSE_ACTION = "com.bratania.antitikus.audio.action.PAUSE";
	private static final String STOP_ACTION = "com.bratania.antitikus.audio.action.STOP";
	private static final String PREVIOUS_ACTION = "com.bratania.antitikus.audio.action.PREVIOUS";
	private static final String NEXT_ACTION = "com.bratania.antitikus.audio.action.NEXT";

	private static final String EXTRA = "com.bratania.antitikus.extra.";
	private static final String BROADCAST = "com.bratania.antitikus.broadcast.";

	private MediaPlayer player;
	/** True once the player is prepared, so duration and position can be read. */
	private boolean prepared;
	private AudioState state = AudioState.Idle;
	private Playlist playlist;
	/** The item the player holds; it may come from another playlist than the one set now. */
	private AudioItem currentItem;
	/** True while the service moves through the playlist by itself. */
	private boolean autoAdvance;
	/** Failed tracks skipped in a row, so a playlist of bad sources is not walked forever. */
	private int skipped;
	/**
	 * Registered in onCreate and unregistered in onDestroy; it listens for the audio cache's
	 * DOWNLOADED and ALREADY_IN_CACHE broadcasts.
	 */
	private BroadcastReceiver cacheReceiver;

	/**
	 * Plays a file the audio cache has downloaded (or already held) when autoplay was asked for.
	 */
	private class CacheReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)) {
				// FROM_URI names the item, and TO_PATH is the local file that is played in its
				// place.
				playFile(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getStringExtra(EXTRA + "TO_PATH"));
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter("com.bratania.antitikus.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.bratania.antitikus.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		cacheReceiver = new CacheReceiver();

		// Same rule as AudioCacheService: Android 13 and later take an export flag.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(cacheReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if(cacheReceiver != null) {
			// Unregistered first so that no cache broadcast can start a track while the service
			// shuts down.
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if(player != null) {
			releasePlayer();
			// Only when a player existed are the final Stopped state written to the playlist and
			// broadcast.
			setState(AudioState.Stopped);
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;

		if(PLAY_ACTION.equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);

			// -1 means no TRACK_INDEX was sent. Example: with current index 3 the service plays
			// track 3, and with no current index it plays track 0.
			if(index == -1) {
				index = (playlist != null && playlist.getCurrentIndex() != -1) ? playlist.getCurrentIndex() : 0;
			}

			play(index);
		}
		else if(PAUSE_ACTION.equals(action)) {
			// Pause is ignored unless a track is actually playing, so a track that is still
			// Preparing is not paused.
			if(state == AudioState.Playing && player != null) {
				player.pause();
				setState(AudioState.Paused);
			}
		}
		else if(STOP_ACTION.equals(action)) {
			stop();
		}
		else if(PREVIOUS_ACTION.equals(action)) {
			if(playlist != null) {
				// Syncing first makes the move start from the item the player holds, not from an
				// index the playlist may have been given since.
				syncPlaylist();

				if(playlist.moveToPrevious()) {
					play(playlist.getCurrentIndex());
				}
			}
		}
		else if(NEXT_ACTION.equals(action)) {
			if(playlist != null) {
				syncPlaylist();

				if(playlist.moveToNext(AdvanceReason.MANUAL)) {
					// When the playlist has no next index, nothing changes.
					play(playlist.getCurrentIndex());
				}
			}
		}
		// START (the bind intent) and anything else: nothing to do.

		return START_NOT_STICKY;
	}

	/** Plays the playlist item at index, or resumes it when it is the paused current track. */
	private void play(int index) {
		if(playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		// The index is set before either branch, so the playlist marks the item as current even
		// when preparing it fails.
		playlist.setCurrentIndex(index);

		// Resumes only the same paused item, compared by content with isSame; any other case
		// restarts from the beginning with a new player.
		if(state == AudioState.Paused && player != null && AudioItem.isSame(item, currentItem)) {
			player.start();
			setState(AudioState.Playing);
		}
		else {
			playSource(item, null);
		}
	}

	/** Plays a downloaded file for the item with the given uri. */
	private void playFile(String uri, String path) {
		if(uri == null || path == null) {
			return;
		}

		int index = (playlist != null) ? playlist.indexOfUri(uri) : -1;
		AudioItem item;

		if(index != -1) {
			playlist.setCurrentIndex(index);
			item = playlist.getItem(index);
		}
		else {
			// A uri that is not in the playlist still plays, as a bare REMOTE_FILE item whose
			// empty title makes the now-playing text fall back to the uri.
			item = new AudioItem(uri, "", "", AudioType.REMOTE_FILE);
		}

		playSource(item, path);
	}

	/**
	 * Loads the item into a new player and prepares it; onPrepared starts it. A path, when given,
	 * is played instead of the item's own source.
	 */
	private void playSource(AudioItem item, String path) {
		// Releasing first keeps at most one player alive and clears prepared, so duration and
		// position read -1 until the new player is ready.
		releasePlayer();
		currentItem = item;

		// Both broadcasts go out before preparing, so listeners see the new track even if it then
		// fails.
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

		Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(text);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try {
			if(path != null) {
				player.setDataSource(path);
			}
			else if(item.isAsset()) {
				// Reached only from play, which has already checked that playlist is non-null.
				// Example: folder music and uri a.mp3 open music/a.mp3.
				String folder = playlist.getFolder();
				String assetPath = (folder == null || folder.length() == 0) ? item.getUri() : folder + "/" + item.getUri();
				AssetFileDescriptor afd = getAssets().openFd(assetPath);

				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else {
				// Remote files and live streams.
				player.setDataSource(item.getUri());
			}

			setState(AudioState.Preparing);
			// The state becomes Preparing before prepareAsync, whose result arrives in onPrepared
			// or onError.
			player.prepareAsync();
		}
		catch(IOException e) {
			fail(e);
		}
		catch(IllegalArgumentException e) {
			fail(e);
		}
		catch(IllegalStateException e) {
			fail(e);
		}
	}

	/**
	 * Ends a failed track in Stopped with an ERROR broadcast. While auto-advancing, the next track
	 * is tried instead, at most once for each item of the playlist.
	 */
	private void fail(Exception e) {
		String message = "Unable to play " + getNowPlayingText();

		if(e != null && e.getMessage() != null) {
			message += ": " + e.getMessage();
		}

		releasePlayer();
		setState(AudioState.Stopped);

		Intent error = new Intent(BROADCAST + "ERROR");
		error.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(error);

		// Example: with 3 items that all fail, retries happen while skipped is 0, 1 and 2 and stop
		// at 3. onPrepared resets skipped, and each retry runs inside the failing call, so the
		// call depth is bounded by the playlist size.
		if(autoAdvance && playlist != null && skipped < playlist.size()) {
			syncPlaylist();

			// A false result ends the retries and leaves the service Stopped.
			if(playlist.moveToNext(AdvanceReason.MANUAL)) {
				skipped++;
				play(playlist.getCurrentIndex());
			}
		}
	}

	private void stop() {
		releasePlayer();
		setState(AudioState.Stopped);
	}

	private void releasePlayer() {
		if(player != null) {
			player.release();
			player = null;
		}

		prepared = false;
	}

	private void setState(AudioState newState) {
		state = newState;

		if(playlist != null) {
			playlist.setState(newState);
		}

		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		// PLAYER_TYPE is always 0 from this service.
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		broadcast(intent);
	}

	/** Sends with category DEFAULT, which the receivers' filters ask for. */
	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player that has since been replaced are ignored.
		if(mp == player) {
			prepared = true;
			// A track that prepares ends the run of failures, so the skip limit starts over.
			skipped = 0;
			mp.start();
			setState(AudioState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(mp != player) {
			return;
		}

		if(playlist != null) {
			syncPlaylist();

			if(playlist.moveToNext(AdvanceReason.COMPLETED)) {
				// Set before play so that, if the next track fails, fail tries the one after it.
				autoAdvance = true;
				play(playlist.getCurrentIndex());
				return;
			}
		}

		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(mp == player) {
			fail(new IOException("MediaPlayer error " + what + ", " + extra));
		}

		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Gives the playlist the service's state and the index of the item the service holds. */
	public void syncPlaylist() {
		if(playlist != null) {
			playlist.setState(state);

			if(currentItem != null) {
				int index = playlist.indexOf(currentItem);

				// When indexOf finds nothing, such as when the playlist holds a copy of the item
				// after an expansion, the uri is matched instead; an index that is still not valid
				// leaves the current index as it was.
				if(index == -1) {
					index = playlist.indexOfUri(currentItem.getUri());
				}

				if(playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
		}
	}

	public AudioState getState() {
		return state;
	}

	public boolean isIdle() {
		return state == AudioState.Idle;
	}

	public boolean isStopped() {
		return state == AudioState.Stopped;
	}

	public boolean isPlaying() {
		return state == AudioState.Playing;
	}

	/** A track is loaded: there is a current item and the service has left Idle. */
	public boolean hasCurrentTrack() {
		// Stays true after Stopped while the item is kept, since only Idle counts as no track.
		return currentItem != null && state != AudioState.Idle;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current item's title, its uri when it has none, or no_track without an item. */
	public String getNowPlayingText() {
		if(currentItem == null) {
			return getString(R.string.no_track);
		}

		String title = currentItem.getTitle();

		// Example: an item with an empty title and the uri a.mp3 shows a.mp3.
		return (title != null && title.length() > 0) ? title : currentItem.getUri();
	}

	/** Duration in milliseconds, -1 without a prepared player. */
	public int getDuration() {
		return (player != null && prepared) ? player.getDuration() : -1;
	}

	/** Position in milliseconds, -1 without a prepared player. */
	public int getPosition() {
		return (player != null && prepared) ? player.getCurrentPosition() : -1;
	}

	/** Seeks the prepared player and broadcasts the new position. */
	public void setPosition(int position) {
		// The broadcast carries the requested position, not one read back from the player.
		if(player != null && prepared) {
			player.seekTo(position);

			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	public void setAutoAdvance(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	public void setRepeatMode(RepeatMode mode) {
		if(playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public RepeatMode getRepeatMode() {
		// Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
		return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public PlaylistMode getPlaylistMode() {
		return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	/**
	 * The action getters let callers build intents for onStartCommand without copying the strings.
	 */
	public String getPlayAction() {
		return PLAY_ACTION;
	}

	public String getPauseAction() {
		return PAUSE_ACTION;
	}

	public String getStopAction() {
		return STOP_ACTION;
	}

	public String getPreviousAction() {
		return PREVIOUS_ACTION;
	}

	public String getNextAction() {
		return NEXT_ACTION;
	}
}
