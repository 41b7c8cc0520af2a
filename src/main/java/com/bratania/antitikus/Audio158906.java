/*
 * A list screen that shows one playlist and controls playback through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. onCreate either builds the playlist directly or
 * asks the playlist manager service to load or expand it, and the receivers registered in onStart
 * feed the results back through updateList, updateServicePlaylist and refreshPlayerUi. Shuffle and
 * repeat modes live in shared preferences and are copied onto both this screen's playlist and the
 * service's. Buttons and menus send actions to the services as intents, while track information is
 * fetched by background tasks into dialogs whose state survives recreation through the saved
 * bundle. onStart binds and registers, and onStop undoes both.
 */
package com.bratania.antitikus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * This activity plays audio files using Playlist and AudioService.
 */

public class Audio158906 extends SherlockListActivity implements View.OnClickListener {
	
	private static boolean isDefaultEnabled = true;

	/* Dialog IDs. */
	protected static final int DIALOG_NETWORK_SETTINGS_ID = 0;
    /**
     * Passed to showDialog and built in onCreateDialog; showing GETTING_TRACK_INFO_DIALOG makes
     * onPrepareDialog start the track info fetch.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    
    /* Context menu groups. */
    private static final int CONTEXT_RINGTONE_ID = 1;
    /**
     * Used as menu group IDs, because each entry's item ID holds the row position;
     * onContextItemSelected dispatches on the group.
     */
    private static final int CONTEXT_NOTIFICATION_ID = 2;
    private static final int CONTEXT_ALARM_ID = 3;
    private static final int CONTEXT_SHARE_ID = 4;
    private static final int CONTEXT_TRACK_INFO_ID = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int CONTEXT_DOWNLOAD_ID = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_PLAY_NEXT_ID = 14;
    private static final int CONTEXT_PLAY_LAST_ID = 15;
    private static final int CONTEXT_PAUSE_ID = 16;
    private static final int CONTEXT_STOP_ID = 17;
    private static final int CONTEXT_DELETE_FROM_LIST_ID = 18;
    private static final int CONTEXT_DELETE_FROM_CACHE_ID = 19;
    
	/* Preference keys. */
    private static final String LIST_POSITION_INDEX = "listIndex";
	/**
	 * The list position and player keys go in the activity's own preferences through
	 * getPreferences, while the mode keys below go in the named ACTIVITY_PREFERENCES file read by
	 * getRepeatMode and getPlaylistMode.
	 */
	private static final String LIST_POSITION_TOP = "listTop";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK_INDEX = "currentTrack";
	
	private static final String ACTIVITY_PREFERENCES = "com.bratania.antitikus.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/* Saved instance state keys. */
	private static final String LIST_STATE_KEY = "listState";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	
	/**
	 * Restored into progressPending, needRefreshAction and playlistExpandable, so a recreated
	 * activity keeps its refresh item and any spinner request.
	 */
	private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	private static final String STATUS_TEXT_KEY = "StatusText";
	
	/* Playlist location and file. */
	private static final String PLAYLIST_PATH = "Audio158906/playlist_629141_417767_158906";
	/**
	 * PLAYLIST_PATH is the folder every playlist here is built on and the asset folder used for
	 * track info when no playlist exists yet; PLAYLIST_FILENAME is the file the manager loads,
	 * expands into and saves.
	 */
	private static final String PLAYLIST_FILENAME = "Audio158906_playlist.json";

	private static StyleHelper styleHelper = new StyleHelper();
    
    /**
     * Stays -1 until onCreate reads the theme index from ThemeHelper; the share text uses it to
     * look up the theme title.
     */
    int themeIndex = -1;
	/**
	 * The playlist the list shows. It is null until built or loaded, and PlaylistManagerReceiver
	 * replaces the object outright when a load or expansion finishes.
	 */
	Playlist playlist;
	/**
	 * Null until the service connection supplies it and again after onDestroy. Uses here either
	 * check it first or go through isPlaylistPlaying, which does.
	 */
	AudioService audioService;

    /** The current player type. */
    private PlayerType playerType = PlayerType.STREAM;
   
    /** A short lived Toast to show temporary messages to the user, null if not active. */
    private Toast toast = null;

	/** TextView to display the current song title. */
	private TextView trackTitleView;
	/**
	 * Looked up again in each refreshPlayerUi call and cleared in onStop; the service receiver
	 * skips position updates while it is null.
	 */
	SeekBar seekBar;
	/**
	 * The play and pause buttons are looked up on first use and cached; updatePlayPauseButtons
	 * shows exactly one of them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/** TextViews holding current and total play times. */
	TextView currentTimeView;
	private TextView totalTimeView;
	
	private ImageView backgroundImage;
	
	private PlaylistLoadTask loadTask;
	/**
	 * The two connections are bound together in onStart and unbound together in onStop.
	 */
	private ServiceConnection serviceConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);
	private Audio158906$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio158906$AudioServiceReceiver audioServiceReceiver;
	private Audio158906$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * serviceBindingRequested stops onStart and playTrack from binding again before a connection
	 * arrives, and tells onStop there is a binding to undo even if it never connected.
	 */
	boolean serviceConnected = false;
	private boolean serviceBindingRequested = false;
	
	/**
	 * List scroll state read in onRestoreInstanceState and applied once in onResume, which then
	 * clears it.
	 */
	private Parcelable listState;
	private boolean retainingInstance;
	/**
	 * Created along with the activity, so the track info runnables it posts run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/* Context menu enablement. */
	private boolean ringtoneEnabled = true;
	/**
	 * All start as true; the menus check these before adding or acting on the matching entries.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	boolean playRequested = false;
	
	/* Menu items. */
	private MenuItem refreshMenuItem;

	/** Track information UI in a dialog. */
    boolean showingTrackInfo;
	/**
	 * Kept from onCreateDialog so onPrepareDialog and onSaveInstanceState can reach the dialog's
	 * text views and scroll view.
	 */
	private View trackInfoView;
	/**
	 * Section texts for the track info dialog. They are saved and restored with the instance
	 * state, and a null or empty field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/** Track information task. */
	AudioItem pendingItem;
	/**
	 * Compared by isNewHtml with a live stream's URI before a metadata task starts, and saved and
	 * restored with the instance state.
	 */
	volatile String lastHtml;
	/**
	 * The running track info task, cancelled in onDestroy. startTrackInfo clears it together with
	 * pendingItem.
	 */
	TrackInfoTask pendingTask;
	PlaybackTask playbackTask;
	
	/** Progress, playlist expansion */
	private boolean progressPending;
	/**
	 * needRefreshAction decides whether the options menu keeps a refresh item; playlistExpandable
	 * decides whether onStop saves and onRestart reloads.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	
	/** Offset of the list window into the playlist. */
	private int listOffset;
	/** Synced after playlist loaded/expanded. */
	boolean pendingPlaylistSync;
    
	/** Status line text */
	String statusText;

    boolean extraFlag;

	/** For AudioCacheService. */
    AudioCacheService audioCacheService;
	private int lastRotation = -1;

	/** Blinks the current time display while paused. */
	BlinkTimer progressTimer = new BlinkTimer(new BlinkTask(this));

    /**
     * Posted on the seek bar one second after refreshPlayerUi finds the service playing.
     */
    Runnable progressRunnable = new ProgressUpdater(this);
	
	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index gives an item,
	 * the item is not a live stream, and a ringtone is only set on a device with a phone. Each
	 * failure shows a long toast. Only an item that passes every check is sent to
	 * SetRingtoneService, along with the playlist folder and the RingtoneManager type, and the
	 * result comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				/* Get selected item from playlist. */
				AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        
				if(item != null) {
					if(item.getType().isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
								Toast.LENGTH_LONG).show();
					}
					else if(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
        
					}
					else {
						/* We have an item selected from the list. */
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bratania.antitikus.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.bratania.antitikus.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.bratania.antitikus.SetRingtoneService.RINGTONE_TYPE", type);
        
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
        }
		else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
	 * along. The outcome is handled by PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. onCreate passes 0 while track info is being restored and one day
	 * otherwise.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
	    Intent loadIntent = new Intent("com.bratania.antitikus.Audio158906.PlaylistManager.action.LOAD", null, this, Audio158906_PlaylistManager.class);
		
		loadIntent.putExtra("com.bratania.antitikus.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.bratania.antitikus.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * A null list view makes this do nothing. Otherwise the adapter is created on first use, or
	 * given the current playlist, and the saved scroll position is restored through getListView.
	 */
	void updateList(ListView lv) {
		if(lv != null) {
			if(getListAdapter() == null) {
				setListAdapter(new AudioListAdapter(this, playlist));
	    	}
			else {
				AudioListAdapter adapter = (AudioListAdapter) getListAdapter();
	    		
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
	    	
	    	/* Restore list position. */
	    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	    	
	    	if(preferences != null) {
	    		// With nothing saved, the list opens at row 0 with offset 0.
	    		int position = preferences.getInt(LIST_POSITION_INDEX, 0); 
	    		int top = preferences.getInt(LIST_POSITION_TOP, 0);
	    				
	    		getListView().setSelectionFromTop(position, top);
	    	}

	    	// A pending sync starts the first track when the service is idle, or when it is
	    	// stopped on a playlist not comparable with this one. The flag is cleared afterwards
	    	// so this happens at most once per request.
	    	if(pendingPlaylistSync && playlist != null && audioService != null) {
	    		/* Compare with the playlist being handled by AudioService. */
	    		boolean isComparable = playlist.isComparable(audioService.getPlaylist());  
	    		
	    		if(audioService.isIdle() || (audioService.isStopped() && !isComparable)) {
	    			playTrack(0);
	    		}
	    		
	    		pendingPlaylistSync = false;
	    	}
		}
    }

	/** Fills the track information fields from the item and any Shoutcast metadata. */
	void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		// The check against ShoutcastInfo.empty() compares references, not contents.
		if(info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			
			// With a song title, the item title and the song are joined by two line separators;
			// for example item Radio playing Song gives Radio, an empty line, then Song.
			if(info.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			
			// Five lines: online or offline depending on whether status is non-zero, then current
			// with unique listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.getCurrentListeners(), info.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							info.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							info.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							info.getBitrate())).toString();
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		
		// The description comes from the item. Artist, album and year are blank here; the tags read
		// from a file fill them afterwards (ShowTrackInfoRunnable), and onPrepareDialog hides the
		// empty sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	void startTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
		startTrackInfo(item, trackInfo, null);
	}

	/** As above, with the tags read from a file (title, artist, album, year), or null. */
	void startTrackInfo(AudioItem item, ShoutcastInfo trackInfo, String[] tags) {
		// Cleared first so that onSaveInstanceState no longer stores an item whose information has
		// already arrived.
		pendingTask = null;
		pendingItem = null;
		
		if(handler != null) {
			// Posted rather than run inline, so the dialog change runs on the UI thread after the
			// caller returns.
			handler.post(new ShowTrackInfoRunnable(this, item, trackInfo, tags));
		}
	}

	/**
	 * False for null and for the value already held in lastHtml, so a repeated URI does not start
	 * another metadata task.
	 */
	boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/** Whether the audio cache holds a file for the given URI. */
	boolean isCached(String uri) {
		// False without a bound cache service or for a null or empty URI; otherwise true when a
		// file exists at the cache service's path for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/** Brings the AudioService playlist in line with a newly loaded playlist. */
	void updateServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing is sent to the service.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if(servicePlaylist != null) {
				Playlist.prepareComparison();
				
				// Compared with the screen's old playlist, not the new one. When the service
				// already holds that old playlist, the index carry-over is skipped. Otherwise a
				// service playlist not comparable with the new one is left alone, and the method
				// returns without sending anything.
				if(!servicePlaylist.isSameAs(playlist)) {
					if(!servicePlaylist.isComparable(newPlaylist)) {
						return;
					}
					
					/* Use service index if our index not properly set. */
					int index = servicePlaylist.getCurrentIndex();
					
					// The service's own index is kept only if its item is the one the service is
					// playing. Otherwise the playing item is searched in the new playlist, first
					// with indexOf and then by URI, and the index is -1 when nothing is playing.
					if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if(currentItem != null) {
							/* Try fast index first. */
							index = newPlaylist.indexOf(currentItem);
							
							if(index == -1) {
								/* Fast index failed so fall back to the slow one. */
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					
					// An index of -1, or one outside the new playlist, leaves that playlist's
					// current index unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				/* Set the correct state in case user starts playback from the UI. */
				newPlaylist.setState(audioService.getState());
			}
			
			// Also reached when the service had no playlist, which hands it the new one with no
			// comparison at all.
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if(shuffleIndicator != null) {
			switch(mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to both this playlist and the service's, shuffling on SHUFFLE. Then it
	 * updates the indicator and the menu checks, saves the mode name to preferences and toasts any
	 * non-empty message.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
    	if(playlist != null) {
    		/* Update our playlist. */
    		playlist.setPlaylistMode(mode);
    		
			if(mode == PlaylistMode.SHUFFLE) {
				/* Shuffle our new playlist. */
				playlist.shuffle();
			}
    	}

    	Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    	
		if(servicePlaylist != null) {
			/* Update service playlist mode. */
			servicePlaylist.setPlaylistMode(mode);
			
			if(mode == PlaylistMode.SHUFFLE) {
				/* Shuffle the AudioService playlist if not the current playlist. */
				if(playlist != null) {
					// The service playlist is shuffled only if its order differs from this
					// playlist's, which was just shuffled above.
					if(!servicePlaylist.isSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					/* There was no playlist so shuffle it. */
					servicePlaylist.shuffle();
				}
			}
		}
    	
    	/* Update indicator. */
    	updateShuffleIndicator(mode);
    	supportInvalidateOptionsMenu();
    	
        /* Save new values. */
    	SharedPreferences sharedPreferences = getSharedPreferences(ACTIVITY_PREFERENCES, Context.MODE_PRIVATE); 
        
        if(sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	
        	if(editor != null) {
        		editor.putString(PLAYLIST_MODE_KEY, mode.name());
        		
        		// commit writes the change before returning; getPlaylistMode reads it back from
        		// this file on every call.
        		editor.commit();
        	}
        }
        
        if(message != null && message.length() > 0) {
        	showToast(message);
        }
	}

	private void updateRepeatIndicator(RepeatMode repeat) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if(repeatIndicator != null) {
			switch(repeat) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/** Updates the shuffle and repeat indicators from the saved modes. */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * The service's repeat mode is set through AudioService itself, while the shuffle mode in
	 * setPlaylistMode is set on the service's playlist. The rest follows setPlaylistMode:
	 * indicator, menu checks, preference and optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if(audioService != null) {
			/* Update AudioService. */
			audioService.setRepeatMode(mode);
		}
		
		if(playlist != null) {
			/* Update our playlist. */
			playlist.setRepeatMode(mode);
		}
    	
    	/* Update indicator. */
		updateRepeatIndicator(mode);
		supportInvalidateOptionsMenu();
    	
        /* Save new values. */
    	SharedPreferences sharedPreferences = getSharedPreferences(ACTIVITY_PREFERENCES, Context.MODE_PRIVATE); 
        
        if(sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	
        	if(editor != null) {
        		editor.putString(REPEAT_MODE_KEY, mode.name());
        		
        		editor.commit();
        	}
        }
        
        if(message != null && message.length() > 0) {
        	showToast(message);
        }
	}

	/**
	 * Uses the title, or the URI when the title is empty, or an empty string. With a title, any
	 * non-empty album, artist and year follow in parentheses, in that order and separated by
	 * commas, and a web link adds its URI after a space. For example title Song, album Live,
	 * artist Band and no year gives Song (Live, Band). The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem selectedItem) {
		String nowPlaying = "";
		
    	if(selectedItem != null) {
    		nowPlaying = selectedItem.getTitle();
    		
    		if(nowPlaying == null || nowPlaying.length() <= 0) {
    			nowPlaying = selectedItem.getUri();
    			
    			if(nowPlaying == null || nowPlaying.length() <= 0) {
    				nowPlaying = "";
    			}
    			else {
    				nowPlaying = selectedItem.getUri();
    			}
    		}
    		else {
    			String album = selectedItem.getAlbum();
    			String artist = selectedItem.getArtist();
    			String year = selectedItem.getYear();
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			
    			if(hasAlbum || hasArtist || hasYear) {
    				nowPlaying += " (";
    				
					if(hasAlbum) {
						nowPlaying += album;
						
						if(hasArtist) {
							nowPlaying += ", " + artist; 
						}
						
						if(hasYear) {
							nowPlaying += ", " + year; 
						}						
					}
					else if(hasArtist) {
						nowPlaying += artist;
						
						if(hasYear) {
							nowPlaying += ", " + year; 
						}						
					}
					else if(hasYear) {
						nowPlaying += year;
					}
    				
    				nowPlaying += ")"; 
    			}
    			
    			if(selectedItem.isWebLink()) {
    				nowPlaying += (nowPlaying.length() > 0) ? " " : ""; 
    				nowPlaying += selectedItem.getUri();
    			}
    		}
    	}
    	
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Pause shows only when the caller says playing and this screen's playlist is the service's;
	 * otherwise play shows, so a service busy with another playlist still shows play here.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		/* Update Play/Pause buttons. */
		boolean isPlaylistPlaying = isPlaying && isPlaylistPlaying();

		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		
		if(playButton != null) {
			if(isPlaylistPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if(pauseButton != null) {
			if(isPlaylistPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Marks the track as current, then hands the whole playlist to the service with auto-advance
	 * off and starts it with the play action and the track index. The item is checked through the
	 * list adapter first, so the adapter must already be set.
	 */
	void playTrack(int index) {
		/* Set the appropriate current track index. */
    	if(playlist != null) {
    		playlist.setCurrentIndex(index);
    	}

    	if(getListAdapter().getItem(index) != null) {
    		if(audioService != null) {
    			/* Audio item exists, get an intent so we can send it an action. */
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoAdvance(false);
				
    			Intent aIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			
    			/* Set track index. */
    			aIntent.putExtra("com.bratania.antitikus.extra.TRACK_INDEX", index);
				
				startService(aIntent);
				
				// Dropping the reference makes refreshPlayerUi, which sets the title only while
				// the reference is null, show the service's now-playing text.
				trackTitleView = null;
				
    			// When not yet connected, the same intent is used to bind, and the flag stops
    			// onStart from binding again before the connection arrives; when connected, the
    			// controls refresh at once.
    			if(!serviceConnected) {
    				serviceBindingRequested = true;
    				bindService(aIntent, serviceConnection, BIND_AUTO_CREATE);
    			}
    			else {
    				refreshPlayerUi();
    			}
    		}
    	}
	}

	/**
	 * One Toast is created on first use and reused for every message; null or empty messages are
	 * ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The total and current time views are looked up on first use, and a missing view makes the
	 * call do nothing.
	 */
	private void setTotalTime(String totalTime) {
		if(totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if(totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	final void setCurrentTime(String time) {
		if(currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Builds a base playlist on PLAYLIST_PATH with the saved modes, puts it in the manager's
	 * static slot, and asks the manager to fill it from the four track resource arrays and save it
	 * to PLAYLIST_FILENAME. The spinner shows until PlaylistManagerReceiver gets PLAYLIST_EXPANDED
	 * or ERROR. If the builder returns null, a toast appears and the list is refreshed with the
	 * current playlist.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.bratania.antitikus.Audio158906.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
	    		Audio158906_PlaylistManager.class);
	    
		Playlist basePlaylist =
				
				new PlaylistBuilder(this).
				
				setPath(PLAYLIST_PATH).
				setType(AudioType.AUTOMATIC).
				setPlaylistMode(getPlaylistMode()).
				setRepeatMode(getRepeatMode()).
				setActivityClassName(getClass().getName()).
				
				build();

		if(basePlaylist != null) {
	    	/* Set the playlist for the service to access. */
			Audio158906_PlaylistManager.setPlaylist(basePlaylist);

			expandIntent.putExtra("com.bratania.antitikus.PlaylistManager.extra.FILES_RES_ID", R.array.Audio158906_track_files);
			expandIntent.putExtra("com.bratania.antitikus.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio158906_track_titles);
			expandIntent.putExtra("com.bratania.antitikus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio158906_track_descriptions);
			expandIntent.putExtra("com.bratania.antitikus.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio158906_track_types);
			expandIntent.putExtra("com.bratania.antitikus.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			expandIntent.putExtra("com.bratania.antitikus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(expandIntent);
			
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	/**
	 * statusText is set even when the view is missing, so it reaches onSaveInstanceState and the
	 * no-track checks in the service receiver.
	 */
	final void setTrackTitle(String title) {
		statusText = title;

		if(trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Reads the mode name from the named preferences file, defaulting to OFF; a stored name that
	 * is not a RepeatMode constant makes valueOf throw. The playlist and service fallback below
	 * runs only if no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		SharedPreferences sharedPrefs = getSharedPreferences(ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
		
		if(sharedPrefs != null) {
			mode = RepeatMode.valueOf(
					sharedPrefs.getString(
							REPEAT_MODE_KEY, RepeatMode.OFF.name()));
		}
		
		if(mode == null) {
			/* Set to current playlist or service mode if possible. */
			if(playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if(audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Same lookup as getRepeatMode, for the shuffle mode with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		
		SharedPreferences sharedPreferences = getSharedPreferences(ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
		
		if(sharedPreferences != null) {
			mode = PlaylistMode.valueOf(
					sharedPreferences.getString(
							PLAYLIST_MODE_KEY, PlaylistMode.SEQUENTIAL.name()));
		}
		
		if(mode == null) {
			/* Set to current playlist or service mode if possible. */
			if(playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else if(audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset from the top, which updateList restores
	 * with setSelectionFromTop; an empty list stores offset 0. With a playlist, its state name and
	 * current index are stored as well.
	 */
	private void saveListPosition() {
    	int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        
        if(preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	
        	if(editor != null) {
        		editor.putInt(LIST_POSITION_INDEX, index);
        		editor.putInt(LIST_POSITION_TOP, top);
        		
        		if(playlist != null) {
        			editor.putString(PLAYER_STATE, playlist.getState().name());
        			editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
        		}
        		
        		editor.commit();
        	}
        }
	}
	
	/**
	 * True when the screen's playlist is comparable with the service's, whatever the play state;
	 * false without a service or a playlist.
	 */
	final boolean isPlaylistPlaying() {
		/* Compare with the playlist being handled by AudioService. */
		boolean isComparable = false;
		
		if(audioService != null && playlist != null) {
			isComparable = playlist.isComparable(audioService.getPlaylist());  
		}
		
		return isComparable;
	}
	
	/**
	 * Assumes a phone unless a TelephonyManager is returned and reports PHONE_TYPE_NONE.
	 */
	private boolean hasPhone() {
		boolean hasPhone = true;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		
		return hasPhone;
	}
	
	/**
	 * Share text comes from the service's current track: its now-playing text, plus the item's URI
	 * when it is a web link. Without a current track it comes from the playlist's current item,
	 * and if still empty from the theme title. For example a service showing Song for a web-link
	 * item gives the listening_to text for Song, a space, then the link.
	 */
	private Intent createShareIntent() {
    	/* Create share intent from currently playing track or selected track. */
		String nowPlaying = "";
		
		if(audioService != null && audioService.hasCurrentTrack()) {
			String streamText = audioService.getNowPlayingText();
			
			// The no-track placeholder is never shared as a track name.
			if(streamText != null && streamText.length() > 0 && !streamText.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, streamText);
			}
			
			AudioItem currentItem = audioService.getCurrentItem();
			
			if(currentItem != null && currentItem.isWebLink()) {
				nowPlaying += (nowPlaying.length() > 0) ? " " : ""; 
				nowPlaying += currentItem.getUri(); 
			}
		}
		else if(playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
		}

		if(nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ThemeHelper.getTitle(this, themeIndex));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        
		return shareIntent;
    }

	/**
	 * Before the options menu exists there is no item to hold the spinner, so the request is kept
	 * in progressPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.
			setActionView(R.layout.actionbar_indeterminate_progress);

			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Also drops any pending request, so a later menu build will not show an old spinner.
	 */
	final void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		progressPending = false;
	}

	/** Stops blinking and shows the current time. */
	void stopBlinking() {
		// Does nothing until currentTimeView has been looked up. Otherwise it stops the blink and
		// makes the time visible, whatever state the blink left it in.
		if(progressTimer != null && currentTimeView != null) {
			BlinkTimer timer = progressTimer;
			
			timer.handler.removeCallbacks(timer.runnable);
			timer.running = false;
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Starts blinking the current time unless already running. */
	void startBlinking() {
		if(progressTimer != null) {
			BlinkTimer timer = progressTimer;
			
			// The running flag keeps a second call from posting the runnable again.
			if(!timer.running) {
				timer.handler.postDelayed(timer.runnable, timer.delay);
				timer.running = true;
			}
		}
	}

	/** Resets the seek bar and current time. */
	void resetSeekBar() {
		// Unlike refreshPlayerUi, this looks the seek bar up only when no reference is held.
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	/**
	 * The seek bar is looked up again each time and enabled only when the service holds this
	 * screen's playlist. With a current track, the maximum and progress come from the service, and
	 * a position or duration of -1 shows 0:00. The title is set when no title view reference is
	 * held, and progress polling starts if playing. The listener and buttons are set whether or
	 * not there is a track.
	 */
	final void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if(seekBar != null) {
			if(audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				
	    		if(audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					if(trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					
					int seekPosition = audioService.getPosition();

					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} 
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// For example a duration of 125000 gives the total time text TimeFormatter
					// makes for it, while -1 shows 0:00.
					int seekMax = audioService.getDuration();
					
					if(seekMax != -1) {
						setTotalTime(TimeFormatter.format(seekMax));
					} 
					else {
						setTotalTime("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
	    		}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBarChangeListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is put in the manager's static slot before the SAVE intent goes out, so the
	 * manager finds it when it handles the action.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.bratania.antitikus.Audio158906.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Audio158906_PlaylistManager.class);
		
	    /* Set the file name. */
	    saveIntent.putExtra("com.bratania.antitikus.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	    
	    /* Set the playlist for the service to access. */
	    Audio158906_PlaylistManager.setPlaylist(playlist);
	    
	    startService(saveIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHelper.onBackPressed(this);

		super.onBackPressed();
	}
		
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			
			if(id == R.id.play) {
				if(audioService != null) {
					// Play resends the whole playlist and resumes at its current index, or 0
					// without a playlist, with player type 0 as onStart uses.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

	    			Intent aIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			
	    			aIntent.putExtra("com.bratania.antitikus.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
	    			aIntent.putExtra("com.bratania.antitikus.extra.PLAYER_TYPE", 0);
					
					startService(aIntent);
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
	    			Intent aIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(aIntent);
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
	    			Intent aIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(aIntent);
				}
			}
			else if(id == R.id.prev) {
				// Previous and next go to the service only for its own playlist. Otherwise they
				// just move this playlist's current index and redraw the rows, without starting
				// playback.
				if(isPlaylistPlaying()) {
					Intent aIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					
					startService(aIntent);
				}
				else {
					if(playlist != null) {
						playlist.moveToPrevious();
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

	        			if(adapter != null) {
	        				adapter.notifyDataSetChanged();
	        			}
					}
					else {
						Toast.makeText(this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next) {
				if(isPlaylistPlaying()) {
					Intent aIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					
					startService(aIntent);
				}
				else {
					if(playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

	        			if(adapter != null) {
	        				adapter.notifyDataSetChanged();
	        			}
					}
					else {
						Toast.makeText(this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle_box) {
				/* Cycle shuffle mode and update the indicator. */
				if(getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
			    	// The shuffle box toggles between the two modes, while the repeat box below
			    	// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
			    	setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
			    	setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat_box) {
				/* Cycle repeat mode and update the indicator. */
				switch(getRepeatMode()) {
				case OFF:
			    	setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
			    	setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
			    	setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean isHandled = false;
		int id = item.getItemId();
		
		// Item ID -1 goes to the superclass. Any other ID is the row position set in
		// onCreateContextMenu, and listOffset turns it into a playlist index; for example row 3
		// with offset 10 acts on item 13.
		if(id == -1) {
			isHandled = super.onContextItemSelected(item);
		}
		else {
			/* Index adjusted to current playlist window. */
			int index = listOffset + id;
			
			switch(item.getGroupId()) {
			case CONTEXT_RINGTONE_ID:
				if(ringtoneEnabled) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_NOTIFICATION_ID:
				if(notificationEnabled) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_ALARM_ID:
				if(alarmEnabled) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case CONTEXT_SHARE_ID:
				if(shareEnabled) {
					// Builds the same kind of text as the share menu, but for the long-pressed
					// item rather than the current track.
					Intent share = null;
					
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						
						if(audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							
					    	if(nowPlaying.length() == 0) {
					    		nowPlaying = getString(R.string.listening_to, ThemeHelper.getTitle(this, themeIndex));
					    	}
					    	
							share = new Intent(Intent.ACTION_SEND);
							
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if(share != null) {
						startActivity(share);
					}
				}
				break;
			// With the cache service bound, the download starts directly. Otherwise the DOWNLOAD
			// action starts the service with the URI and autoplay false. Live streams and items
			// that cannot be downloaded are ignored.
			case CONTEXT_DOWNLOAD_ID:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					if(audioItem != null) {
						if(audioItem.isDownloadable()) {
							if(!audioItem.getType().isLiveStream()) {
								if(audioCacheService != null) {
									audioCacheService.startDownload(audioItem.getUri(), false, false);
								}
								else {
						    		/* Create the service intent. */
									Intent aIntent = new Intent("com.bratania.antitikus.AudioCache.action.DOWNLOAD", 
						    				null, 
						    				getApplicationContext(), 
						    				AudioCacheService.class);

					    			aIntent.putExtra("com.bratania.antitikus.extra.FROM_URI", audioItem.getUri());
					    			aIntent.putExtra("com.bratania.antitikus.extra.AUTOPLAY", false);
								
					    			startService(aIntent);
								}
							}
						}
					}
				}
				break;
			// Same as Download, with autoplay true.
			case CONTEXT_DOWNLOAD_AND_PLAY_ID:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					if(audioItem != null) {
						if(audioItem.isDownloadable()) {
							if(!audioItem.getType().isLiveStream()) {
								if(audioCacheService != null) {
									audioCacheService.startDownload(audioItem.getUri(), false, true);
								}
								else {
						    		/* Create the service intent. */
									Intent aIntent = new Intent("com.bratania.antitikus.AudioCache.action.DOWNLOAD", 
						    				null, 
						    				getApplicationContext(), 
						    				AudioCacheService.class);

					    			aIntent.putExtra("com.bratania.antitikus.extra.FROM_URI", audioItem.getUri());
					    			aIntent.putExtra("com.bratania.antitikus.extra.AUTOPLAY", true);
								
					    			startService(aIntent);
								}
							}
						}
					}
				}
				break;
			case CONTEXT_CANCEL_DOWNLOAD_ID:
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Play next and Play last both start the chosen track at once through playTrack.
			case CONTEXT_PLAY_NEXT_ID:
				playTrack(index);
				break;
			case CONTEXT_PLAY_LAST_ID:
				playTrack(index);
				break;
			// Pause and stop act only on the row the service is playing from this playlist; for
			// any other row nothing is sent.
			case CONTEXT_PAUSE_ID:
				if(audioService != null && playlist != null) {
			    	/* Only when this playlist is being handled by AudioService at this index. */
			    	if(playlist.isComparable(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoAdvance(false);
						
		    			Intent aIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    			
		    			startService(aIntent);
			    	}
				}
				break;
			case CONTEXT_STOP_ID:
				if(audioService != null && playlist != null) {
			    	/* Only when this playlist is being handled by AudioService at this index. */
			    	if(playlist.isComparable(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoAdvance(false);
						
		    			Intent aIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    			
		    			startService(aIntent);
			    	}
				}
				break;
			// Showing the progress dialog makes onPrepareDialog run, and it starts the fetch for
			// pendingItem.
			case CONTEXT_TRACK_INFO_ID:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					if(audioItem != null) {
		            	pendingItem = audioItem;
		            	
		            	showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// Nothing is removed from the playlist. For the playing row the service position goes
			// to 0, and whenever the cache service is bound the saved progress for the item's
			// cache key goes to 0; the rows are redrawn after either.
			case CONTEXT_DELETE_FROM_LIST_ID:
				if(audioService != null && playlist != null) {
					boolean shouldUpdateList = false;
					
			    	if(playlist.isComparable(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoAdvance(false);
						audioService.setPosition(0);

						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getCacheKey(index), 0);
						}
						
						shouldUpdateList = true;
			    	}
					else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getCacheKey(index), 0);
						shouldUpdateList = true;
					}

			    	if(shouldUpdateList) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

	        			if(adapter != null) {
	        				adapter.notifyDataSetChanged();
	        			}
			    	}
				}
				break;
			// A bound cache service deletes the file directly; otherwise the DELETE action starts
			// the service with the URI.
			case CONTEXT_DELETE_FROM_CACHE_ID:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					if(audioItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						}
						else {
				    		/* Create the service intent. */
							Intent aIntent = new Intent("com.bratania.antitikus.AudioCache.action.DELETE", null,
				    				getApplicationContext(), AudioCacheService.class);
							
			    			aIntent.putExtra("com.bratania.antitikus.extra.FROM_URI", audioItem.getUri());
							
			    			startService(aIntent);
						}
					}
				}
				break;
			// Unknown groups return the superclass result at once, skipping the isHandled step
			// below.
			default:
				return super.onContextItemSelected(item);
			}
			
			isHandled = true;
		}
		
		return isHandled;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

        // The music controls are inflated from a stub. NO_ID keeps the inflated root's own ID, and
        // a failed inflate hides the stub.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        
        if(musicControlsView != null) {
        	musicControlsView.setLayoutResource(R.layout.music_controls);
        	musicControlsView.setInflatedId(View.NO_ID);

        	/* Inflate layout. */
        	View v = musicControlsView.inflate();
        
        	if(v == null) {
        		musicControlsView.setVisibility(View.GONE);
        	}
        	else {
        		/* Find the track title text view within the inflated control. */
        		TextView textView = (TextView) v.findViewById(R.id.track_title);
        		
        		if(textView != null) {
        			try {
        				String textColor = "#bebebe";
        				String colorString;
        				
        				/* Expand short #RGB or #ARGB forms to full length. */
        				if(textColor.charAt(0) == '#') {
        					switch(textColor.length()) {
        					case 4:
        					case 5:
        						colorString = "#";
        						
        						for(int i = 1; i < textColor.length(); i++) {
        							char digit = textColor.charAt(i);
        							colorString = colorString + digit + digit;
        						}
        						break;
        					default:
        						colorString = textColor;
        						break;
        					}
        				}
        				else {
        					colorString = textColor;
        				}

						/* Set the new color. */
						textView.setTextColor(Color.parseColor(colorString));
					} 
        			catch (IllegalArgumentException e) {
        				/* Just keep the default. */
					}
        		}
        	}
        }
        
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

        ImageButton imageButton;
        
        imageButton = (ImageButton) findViewById(R.id.prev);
        
        if(imageButton != null) {
        	imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        
        if(imageButton != null) {
        	imageButton.setOnClickListener(this);
        }
        
        /* Set callbacks for shuffle and repeat indicators. */
        View clickable;
        
		clickable = findViewById(R.id.indicator_shuffle_box);
		
		if(clickable != null) {
			clickable.setOnClickListener(this);
		}

		clickable = findViewById(R.id.indicator_repeat_box);
		
		if(clickable != null) {
			clickable.setOnClickListener(this);
		}
		
        // Reads the theme index only once, so the action bar setup below and the share text use
        // the same index.
        if(themeIndex == -1) {
        	themeIndex = ThemeHelper.getThemeIndex(this);
        }
        
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
        	ThemeHelper.setupActionBar(actionBar, false, styleHelper.getStyle(this, "list"));
        	ThemeHelper.applyTheme(this, actionBar, themeIndex);
        }
        
        // The list is registered for context menus so a long press reaches onCreateContextMenu
        // with the row position.
        final ListView lv = getListView();
        
        /* So we can know what item is getting a context option selected. */
        registerForContextMenu(lv);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        
        if(backgroundImage != null) {
        	BitmapLoader.loadInto(
        			backgroundImage, 
        			getResources(),
        			R.drawable.audio158906_background_image);
        }

        View view = findViewById(R.id.background_frosting);

        if(view != null) {
			/* Semi-transparent gray frosting. */
        	view.setBackgroundColor(0x7F333333);
		}
        
        boolean restoringTrackInfo;
        
        // Track info state is restored before the playlist work, because restoringTrackInfo
        // decides the load's maximum age below.
        if(savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
    		lastHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
    		
    		pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
    		
    		// A restore counts as track info if a fetch was pending or the info dialog was
    		// showing.
    		restoringTrackInfo = pendingItem != null || showingTrackInfo;
    		
        	trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
        	trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
        	trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
        	trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
        	trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
        	trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
        	
        	trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
        	
        	statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
        	
        	// Passing the saved status back through setTrackTitle shows it again, error text
        	// included, after recreation.
        	if(statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
	    	progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
	    	needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        else {
        	restoringTrackInfo = false;
        }

		pendingPlaylistSync = false;
		
		// When the manager isn't running, an expandable playlist is loaded from the saved file and
		// any other one is built directly on PLAYLIST_PATH. When it is running, this activity
		// waits for its broadcasts and shows the spinner while it expands.
		if(!Audio158906_PlaylistManager.isRunning(this)) {
	        playlistExpandable = Playlist.isExpandable(this);
		
	        if(playlistExpandable) {
				/* Supports expanded lists. */
	        	needRefreshAction = true;

	        	/* Refresh if it is more than a day old, unless track info is being restored. */
	        	long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
	        	
				loadPlaylistIfStale(maxAge);
	        }
	        else {
	        	playlist =   
	        			new PlaylistBuilder(this).
	        			setPath(PLAYLIST_PATH).
	        			setActivity(this).
	        			setType(AudioType.AUTOMATIC).
	        			setPlaylistMode(getPlaylistMode()).
	        			setRepeatMode(getRepeatMode()).
	        			setActivityClassName(getClass().getName()).
	        			build();

	        	updateList(lv);
	        }
		}
		else {
			// After recreation the restored flags are kept; only a fresh start recomputes them.
			if(savedInstanceState == null) {
				/* Supports expanded lists. */
				playlistExpandable = Playlist.isExpandable(this);
		        needRefreshAction = playlistExpandable;
			}
			
			if(Audio158906_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		/* Let user use volume buttons for music streams. */
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityHelper.setupContentLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

		LaunchHelper.onActivityCreated(this);
		
		// The display rotation is recorded, or -1 when no display is returned.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		lastRotation = (display != null) ? display.getRotation() : -1;
    }
	
	/**
	 * Built only for a valid playlist index. Each entry's item ID is the window row position, not
	 * the playlist index; onContextItemSelected adds listOffset back. The track info entry appears
	 * only for an existing item, and the ringtone entry only on a phone. Each other entry appears
	 * only where its handler acts: Play next, Play last and Delete from list with a bound service,
	 * Pause and Stop on the row it plays for this playlist, Cancel download while the item is
	 * queued or downloading, else Delete from cache for a cached one, and Download and Download &
	 * play for a downloadable file not yet cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		/* Index adjusted to current playlist window. */
		int index = listOffset + info.position;
		
	    if(playlist != null && playlist.isValidIndex(index)) {
	    	AudioItem audioItem = playlist.getItem(index);
	    	
	    	if(audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				
				menu.add(CONTEXT_TRACK_INFO_ID, info.position, 0, R.string.audio_context_menu_track_info);
	    	}
	    	else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(audioService != null) {
				menu.add(CONTEXT_PLAY_NEXT_ID, info.position, 0, R.string.audio_context_menu_play_next);
				menu.add(CONTEXT_PLAY_LAST_ID, info.position, 0, R.string.audio_context_menu_play_last);

				boolean isCurrent = playlist.isComparable(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

				if(isCurrent) {
					menu.add(CONTEXT_PAUSE_ID, info.position, 0, R.string.pause);
					menu.add(CONTEXT_STOP_ID, info.position, 0, R.string.stop);
				}

				if(isCurrent || audioCacheService != null) {
					menu.add(CONTEXT_DELETE_FROM_LIST_ID, info.position, 0, R.string.audio_context_menu_delete_from_list);
				}
			}

			if(audioItem != null) {
				// A file being written counts as cached on disk, so the download's status comes first.
				CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(audioItem.getUri()) : null;

				if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
					menu.add(CONTEXT_CANCEL_DOWNLOAD_ID, info.position, 0, R.string.audio_context_menu_cancel_download);
				}
				else if(isCached(audioItem.getUri())) {
					menu.add(CONTEXT_DELETE_FROM_CACHE_ID, info.position, 0, R.string.audio_context_menu_delete_from_cache);
				}
				else if(audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
					menu.add(CONTEXT_DOWNLOAD_ID, info.position, 0, R.string.audio_context_menu_download);
					menu.add(CONTEXT_DOWNLOAD_AND_PLAY_ID, info.position, 0, R.string.audio_context_menu_download_and_play);
				}
			}
	    	
			if(ringtoneEnabled && hasPhone()) {
				menu.add(CONTEXT_RINGTONE_ID, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if(notificationEnabled) {
				menu.add(CONTEXT_NOTIFICATION_ID, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if(alarmEnabled) {
				menu.add(CONTEXT_ALARM_ID, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if(shareEnabled) {
				menu.add(CONTEXT_SHARE_ID, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Each ID is created once by the managed dialog mechanism; the contents for each showing
		// are filled in onPrepareDialog.
		switch(id) {
		case DIALOG_NETWORK_SETTINGS_ID:
			dialog = DialogFactory.createNetworkSettingsDialog(this);
			break;
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = (new AlertDialog.Builder(this)).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                    		new TrackInfoOkListener(this)).
                    setOnCancelListener(
                    		new TrackInfoCancelListener(this)).
                    create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
	    	progressDialog.setMessage(getString(R.string.getting_track_info));
	    	progressDialog.setIndeterminate(true);
	    	progressDialog.setOnCancelListener(
	    			new TrackInfoProgressCancelListener(this));
	    	
	    	break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * The share intent is built when the menu is created, and the menu is rebuilt when the service
	 * connects, the track changes or a box changes a mode. The default menu is inflated after the
	 * audio menu, so its items follow. The refresh item exists only when needRefreshAction is set,
	 * and a spinner requested earlier is shown now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		/* Inflate audio list menu. */
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuEnabled) {
			/* Add share menu button. */
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if(shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();

				if(shareActionProvider != null) {
					// The share provider keeps its history in this file and is given a fresh
					// intent each time the menu is built.
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		/* Inflate default menu last. */
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
	    	
			if(progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy() {
		ActivityHelper.onDestroy(this);
		super.onDestroy();
		
		// The info task is cancelled with interruption, and audioService is set to null so later
		// checks treat the service as gone.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingItem = null;
		audioService = null;
        
    	// Both drawables are cleared so the background bitmap is not held by the view after
    	// destruction.
    	if(backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
    }

    @Override
    protected void onListItemClick(ListView list, View view, int listPosition, long id) {
    	/* Get the playlist index with the window offset. */
    	int playlistPosition = listOffset + listPosition;
    	
    	// A negative index is skipped, but the superclass still gets the row position.
    	if(playlistPosition >= 0) {
    		/* Use the adjusted playlist index. */
    		playTrack(playlistPosition);
    	}
        
        /* Call super with the current window index. */
        super.onListItemClick(list, view, listPosition, id);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		
        switch (item.getItemId()) {
        case R.id.stop:
			if(audioService != null) {
    			Intent aIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			
    			startService(aIntent);
			}
			isHandled = true;
			break;
        case R.id.refresh:
        	/* Save refs so we can restore after expansion. */
        	saveListPosition();
        	expandPlaylist();
        	isHandled = true;
        	break;
        case R.id.share:
			startActivity(createShareIntent());
			isHandled = true;
			break;
        // Shuffle items leave isHandled false, so ThemeHelper and the superclass also see them.
        // Repeat items count as handled only when a playlist exists.
        case R.id.shuffle_mode_on:
        	setPlaylistMode(PlaylistMode.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off:
        	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_off:
        	if(playlist != null) {
            	setRepeatMode(RepeatMode.OFF, null);
            	isHandled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if(playlist != null) {
            	setRepeatMode(RepeatMode.ONE_TRACK, null);
            	isHandled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if(playlist != null) {
            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	isHandled = true;
        	}
        	break;
        case R.id.goto_current_track:
        	isHandled = true;

        	if(playlist != null) {
        		AudioService s = audioService;

        		// Scrolls to the playing row by taking the service's current index minus
        		// listOffset; for example index 13 with offset 10 selects row 3. Without such a
        		// track, the toast below shows.
        		if(s != null && isPlaylistPlaying() && s.hasCurrentTrack()) {
        			getListView().setSelection(s.getPlaylist().getCurrentIndex() - listOffset);
        			break;
        		}
        	}
        	
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	break;
		default:
			break;
        }

        // Items not handled here go to ThemeHelper first, then to the superclass.
        return isHandled || ThemeHelper.handleOptionsItem(this, item) || 
        	super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		ActivityHelper.onPause(this);
		super.onPause();
		// Saved on every pause, so updateList can restore the position after a reload or
		// expansion.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
    	// Each optional section (artist, album, year, Shoutcast, description) shows its heading,
    	// rule and text only when its field is non-empty; a missing title shows the no-title
    	// string instead.
    	if(id == TRACK_INFO_DIALOG) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView textView;
				
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if(textView != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView;
				View lineView;
				
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
	        			ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview); 
	        			
	        			if(scrollView != null) {
	        				/* Ensures that scroll height is set first. */
	        				scrollView.post(new ScrollRestoreRunnable(this, scrollView));
	        			}
					}
				}
				else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
			}
    	}
    	else if(id == GETTING_TRACK_INFO_DIALOG) {
    		// The fetch depends on the item. A live stream starts a Shoutcast task only when
    		// isNewHtml reports a new URI, and otherwise shows info at once with empty metadata.
    		// An asset opens a file descriptor under the playlist folder, and anything else is
    		// read by URI. Each task that starts is kept in pendingTask so onDestroy can cancel
    		// it.
    		if(pendingItem != null) {
            	AudioItem item = pendingItem;
            	
            	if(pendingItem.getType().isLiveStream()) {
            		if(isNewHtml(pendingItem.getUri())) {
						pendingItem = item;
            			
            			/* Create a new task. */
            			ShoutcastInfoTask task = 
            					new ShoutcastInfoTask(
            						/* Give it a method to run from the activity when the task completes. */
            						new ShoutcastInfoCallback(this, item));

            			pendingTask = task;
            			
		            	/* Start the task. */
            			task.execute(pendingItem.getUri());
            		}
            		else {
        				startTrackInfo(item, ShoutcastInfo.empty());
            		}
            	}
            	else {
            		pendingItem = item;

            		TrackInfoCallback callback = 
            						
        					/* Give it a method to run from the activity when the task completes. */
        					new TrackInfoCallback(this, item);

            		if(item.isAsset()) {
            			AssetFileDescriptor afd;
            			AssetTrackInfoTask task;
            			
            			task = 
            					new AssetTrackInfoTask(callback);
            			
            			pendingTask = task;
            			
            			try {
							String localPath = item.getUri();
	            			// A restored dialog may come before the playlist loads: every playlist
	            			// here is built on PLAYLIST_PATH.
	            			String subfolder = (playlist != null) ? playlist.getFolder() : PLAYLIST_PATH;
	            			// For example folder F and item track.mp3 open F/track.mp3, while a
	            			// null or empty folder opens the item path alone.
	            			String fullPath = (subfolder == null || "".equals(subfolder)) ? localPath : subfolder + "/" + localPath;

	            			/* Open the asset file descriptor. */
							afd = 
									getAssets().openFd(fullPath);
        			
	            			/* Start the task. */
							task.execute(afd);
						} 
            			catch (IOException e) {
							// On failure the pending task and item are cleared before the error
							// runnable is posted, so a recreation will not retry the same asset.
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							if(handler != null) {
								handler.post(
										new TrackInfoErrorRunnable(
												this,
												item));
							}
						}
            		}
        			else {
        				UriTrackInfoTask task = 
        	        			new UriTrackInfoTask(callback);

        				pendingTask = task;
        				
    	            	/* Start the task. */
        				task.execute(item.getUri());
        			}
            	}
            }
            else {
        		// With no pending item, NoTrackInfoRunnable is posted in place of a fetch.
        		if(handler != null) {
    	    		handler.post(
    	    				new NoTrackInfoRunnable(this));
        		}
            }
    	}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/* Check the correct menu items. */
		MenuItem item;
		SubMenu submenu;

		// Checks the submenu entries for the saved shuffle and repeat modes, read again from
		// preferences every time the menu is shown.
		item = menu.findItem(R.id.shuffle_mode);
		
		if(item != null) {
			submenu = item.getSubMenu();
			
			if(submenu != null) {
				PlaylistMode shuffleMode = getPlaylistMode();
				
				MenuItem modeItem = 
						submenu.findItem(
		    				(shuffleMode == PlaylistMode.SEQUENTIAL) ?
		    					R.id.shuffle_mode_off : 
		    					R.id.shuffle_mode_on);
				
				if(modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		
		if(item != null) {
			submenu = item.getSubMenu();
			
			if(submenu != null) {
				int modeItemId = Menu.NONE;
				
				switch(getRepeatMode()) {
				case OFF:
					modeItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeItemId = R.id.repeat_mode_all;
					break;
				default:
					modeItemId = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem modeItem = 
						submenu.findItem(modeItemId);
				
				if(modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
	    super.onRestart();
	    
	    // Only for expandable playlists: an EXPANDED manager status runs the expansion again, and
	    // SAVED asks for a load with a one-day maximum age.
	    if(playlistExpandable) {
	    	ActivityHelper.resetState();
	    	
	    	PlaylistManagerStatus status = Audio158906_PlaylistManager.getStatus(this);
	    	
	    	if(status == PlaylistManagerStatus.EXPANDED) {
	        	expandPlaylist();
	    	}
	    	else if(status == PlaylistManagerStatus.SAVED) {
    			/* Refresh if it is more than a day old. */
    			loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
	    	}
	    }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
	}

	@Override
    protected void onResume() {
		super.onResume();
		
    	// The list state is applied here, after onCreate has set the list up, and cleared so it
    	// applies only once.
    	if(listState != null) {
    		getListView().onRestoreInstanceState(listState);
    		listState = null;
    	}
    	
    	ActivityHelper.onResume(this);
    }

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		
        outState.putParcelable(LIST_STATE_KEY, listState);
		
        // pendingItem is saved only while a fetch is outstanding; onCreate treats its presence as
        // a track info restore.
        if(pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        
        outState.putString(LAST_BAD7_HTML_KEY, lastHtml);
        
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		
        // The scroll offset is saved only while the info dialog is showing, and is read from the
        // live scroll view; otherwise onCreate falls back to 0.
        if(showingTrackInfo) {
			if(trackInfoView != null) {
				View view;
				
				view = trackInfoView.findViewById(R.id.scrollview);
				
    			if(view != null) {
        			trackInfoScrollY = view.getScrollY();
    				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
    			}
			}
        }
		
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        
        /* Save progress state. */
        outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        
        /* Save playlist expansion state. */
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        
        /* Save status text. */
        outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHelper.onStart(this);

		ThemeHelper.refreshActionBar(getSupportActionBar(), themeIndex);
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens at most once per start, because the flag blocks another bind until
		// onStop clears it. The audio service is bound with player type 0.
		if(!serviceConnected && !serviceBindingRequested) {
			serviceBindingRequested = true;
			
			Intent bindIntent = new Intent("com.bratania.antitikus.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.bratania.antitikus.extra.PLAYER_TYPE", 0);

			bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
			// Started first, so the cache and its downloads outlive onStop's unbind.
			startService(new Intent("com.bratania.antitikus.AudioCache.action.START", null, this, AudioCacheService.class));
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when onStop has cleared it, so a repeated
		// onStart does not register it twice.
		if(audioServiceReceiver == null) {
			/* Register to receive playback change updates. */
			IntentFilter iFilter = new IntentFilter("com.bratania.antitikus.broadcast.STATE_CHANGED");

			/* Add additional actions. */
			iFilter.addAction("com.bratania.antitikus.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.bratania.antitikus.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.bratania.antitikus.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.bratania.antitikus.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio158906$AudioServiceReceiver(this);
			
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		
		if(setRingtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.bratania.antitikus.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.bratania.antitikus.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Audio158906$SetRingtoneReceiver(this);
			
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, iFilter);
			}
		}
		
		if(playlistManagerReceiver == null) {
			/* Register to receive playlist manager updates. */
			IntentFilter iFilter = new IntentFilter("com.bratania.antitikus.Audio158906.PlaylistManager.broadcast.PLAYLIST_LOADED");

			/* Add additional actions. */
			iFilter.addAction("com.bratania.antitikus.Audio158906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.bratania.antitikus.Audio158906.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.bratania.antitikus.Audio158906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.bratania.antitikus.Audio158906.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Audio158906$PlaylistManagerReceiver(this);
			
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
		
		// Brings the seek bar and buttons in line with the service each time the screen becomes
		// visible.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved on every stop unless the manager is already saving it.
		if(playlistExpandable && !Audio158906_PlaylistManager.isSaving(this)) {
			/* Always save the playlist if applicable. */
			savePlaylist();

		}
		
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// A binding still waiting for its connection is undone too.
		if(serviceBindingRequested) {
			unbindService(serviceConnection);
			unbindService(cacheServiceConnection);
			serviceConnected = false;
			serviceBindingRequested = false;
		}
		
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped so the next start looks them up again, and the spinner state
		// is cleared with them.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();

		ActivityHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
