/*
 * Turns playback broadcasts from the audio service into updates on the activity it is built with.
 * Nothing happens unless the activity's playlist is comparable with the service's playlist, so
 * broadcasts about some other playlist leave this screen alone. A state change sets the play/pause
 * buttons, the paused blink and the seek bar, then redraws the list rows. Position, now-playing
 * text, track and error broadcasts each update one part of the screen.
 */
package com.bratania.antitikus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio158906$AudioServiceReceiver extends BroadcastReceiver { 
	final Audio158906 audioActivity;
	
	public Audio158906$AudioServiceReceiver(Audio158906 activity) {
		super();
		this.audioActivity = activity;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(audioActivity.isPlaylistPlaying()) {
			if("com.bratania.antitikus.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.bratania.antitikus.extra.STATE");
				
				// A missing extra or a name that is not an AudioState constant makes valueOf
				// throw, so this relies on the service always sending a valid state name.
				switch(AudioState.valueOf(stateName)) {
				// Preparing takes the title from the service when connected and puts the seek bar
				// and time back to the start.
				case Preparing:
					if(audioActivity.audioService != null) {
						audioActivity.setTrackTitle(audioActivity.audioService.getNowPlayingText());
					}
					
					audioActivity.updatePlayPauseButtons(true);
					audioActivity.stopBlinking();
					
					if(audioActivity.seekBar != null) {
						audioActivity.seekBar.setProgress(0);
					}

					audioActivity.setCurrentTime("0:00");
					break;
				case Playing:
					audioActivity.refreshPlayerUi();
					audioActivity.updatePlayPauseButtons(true);
					audioActivity.stopBlinking();
					break;
				case Paused:
					audioActivity.updatePlayPauseButtons(false);
					audioActivity.startBlinking();
					break;
				case Stopped:
					// Stopped resets the position and clears the title, unless the title currently
					// shows the no-track string, which is then left as it is.
					audioActivity.resetSeekBar();
					audioActivity.updatePlayPauseButtons(false);
					audioActivity.stopBlinking();
					
					/* Leave error messages to be displayed, otherwise clear. */
					if(audioActivity.statusText != null && !audioActivity.statusText.equals(audioActivity.getString(R.string.no_track))) {
						audioActivity.setTrackTitle("");
					}
					break;
				default:
					break;
				}

	            // Rows are redrawn after every state change, whatever the state, so each row can
	            // show the new state.
	            BaseAdapter adapter = (BaseAdapter) audioActivity.getListAdapter();
	            
			    if(adapter != null) {
		    		adapter.notifyDataSetChanged();
			    }
			}
			else if("com.bratania.antitikus.broadcast.POSITION_CHANGED".equals(action)) {
				if(audioActivity.seekBar != null) {
					// A missing extra gives position 0; the value uses the same units as the seek
					// bar maximum that refreshPlayerUi takes from the service's duration.
					int pos = intent.getIntExtra("com.bratania.antitikus.extra.SEEK_POSITION", 0);
					
					audioActivity.seekBar.setProgress(pos);
					audioActivity.setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if("com.bratania.antitikus.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.bratania.antitikus.extra.NOW_PLAYING_TEXT");
				
				// Empty or missing text falls back to the no-track string. Otherwise, while the
				// service is stopped, the new text is replaced by an empty one unless the title
				// already shows the no-track string.
				if(nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = audioActivity.getString(R.string.no_track);		
				} 
				else {
					if(audioActivity.audioService != null && audioActivity.audioService.getState() == AudioState.Stopped) {
						/* Leave error messages to be displayed, otherwise clear. */
						if(audioActivity.statusText != null && !audioActivity.statusText.equals(audioActivity.getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				
				audioActivity.setTrackTitle(nowPlaying);
			}
			else if("com.bratania.antitikus.broadcast.TRACK_CHANGED".equals(action)) {
				// The share provider's text names the new track.
				audioActivity.supportInvalidateOptionsMenu();
			}
			else if("com.bratania.antitikus.broadcast.ERROR".equals(action)) {
				// A broadcast without a message leaves the current title unchanged.
				String error = intent.getStringExtra("com.bratania.antitikus.extra.ERROR_MESSAGE");
				
				if(error != null) {
					audioActivity.setTrackTitle(error);
				}
			}
		}
    }
};
