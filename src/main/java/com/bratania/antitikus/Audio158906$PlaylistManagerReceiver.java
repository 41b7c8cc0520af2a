/*
 * Handles results from the playlist manager service for the audio activity. A loaded or expanded
 * playlist is taken from the manager's static slot, given the repeat and shuffle modes saved in
 * preferences, passed to the audio service and shown in the list. A failed load starts an
 * expansion from resources instead, and an expansion result or expansion error ends the refresh
 * spinner. Only the load path saves the playlist back and refreshes the player controls.
 */
package com.bratania.antitikus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio158906$PlaylistManagerReceiver extends BroadcastReceiver { 
	final Audio158906 audioActivity;
	
	public Audio158906$PlaylistManagerReceiver(Audio158906 activity) {
		super();
		this.audioActivity = activity;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if("com.bratania.antitikus.Audio158906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided against the old playlist before it is replaced: a service with no playlist,
			// or one comparable to what the screen showed, is handed the new playlist further
			// down.
			boolean isComparable = false;

			if(audioActivity.audioService != null) {
				if(audioActivity.audioService.getPlaylist() == null || 
						audioActivity.audioService.getPlaylist().isComparable(audioActivity.playlist)) {
					isComparable = true;
				}
			}
			
			// Read from preferences before the swap, so the user's saved choices override whatever
			// modes the new playlist came with.
			RepeatMode repeatMode = audioActivity.getRepeatMode(); 
			PlaylistMode shuffleMode = audioActivity.getPlaylistMode(); 
			
			Playlist newPlaylist = Audio158906_PlaylistManager.getPlaylist();
			
			if(newPlaylist != null) {
				// Only a non-null playlist from the manager replaces the activity's playlist; a
				// null result leaves the screen untouched.
				audioActivity.playlist = newPlaylist;

				audioActivity.playlist.setRepeatMode(repeatMode);
				audioActivity.playlist.setPlaylistMode(shuffleMode);
				
		    	/* Make sure service is up to date. */
				audioActivity.updateServicePlaylist(audioActivity.playlist);
				
				audioActivity.updateList(audioActivity.getListView());
				audioActivity.updateIndicators();
				
				// Written back through the manager's SAVE action, which also puts this playlist
				// into the manager's static slot.
				audioActivity.savePlaylist();
				
				if(isComparable) {
					audioActivity.audioService.setPlaylist(audioActivity.playlist);
					audioActivity.audioService.syncPlaylist();
				}
				
				audioActivity.refreshPlayerUi();
				
				// refreshPlayerUi never starts the blink, so a paused track from this playlist
				// starts it here.
				if(audioActivity.audioService != null && 
						audioActivity.isPlaylistPlaying() && 
						audioActivity.audioService.getState() == AudioState.Paused) {
					audioActivity.startBlinking();
				}
			}
		}
		else if("com.bratania.antitikus.Audio158906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			/* Rebuild the playlist from resources. */
			audioActivity.expandPlaylist();
		}
		else if("com.bratania.antitikus.Audio158906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isComparable = false;

			if(audioActivity.audioService != null) {
				if(audioActivity.audioService.getPlaylist() == null || 
						audioActivity.audioService.getPlaylist().isComparable(audioActivity.playlist)) {
					isComparable = true;
				}
			}
			
			RepeatMode repeatMode = audioActivity.getRepeatMode(); 
			PlaylistMode shuffleMode = audioActivity.getPlaylistMode(); 
			
			Playlist newPlaylist = Audio158906_PlaylistManager.getPlaylist();
			
			if(newPlaylist != null) {
				audioActivity.playlist = newPlaylist;

				audioActivity.playlist.setRepeatMode(repeatMode);
				audioActivity.playlist.setPlaylistMode(shuffleMode);
				
		    	/* Make sure service is up to date. */
				audioActivity.updateServicePlaylist(audioActivity.playlist);
				
				audioActivity.updateList(audioActivity.getListView());
				audioActivity.updateIndicators();
				
				if(isComparable) {
					audioActivity.audioService.setPlaylist(audioActivity.playlist);
					audioActivity.audioService.syncPlaylist();
				}
			}
			
			// Runs even when no playlist came back, so the spinner started by expandPlaylist is
			// cleared either way.
			audioActivity.hideRefreshProgress();
		}
		else if("com.bratania.antitikus.Audio158906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if("com.bratania.antitikus.Audio158906.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.bratania.antitikus.PlaylistManager.extra.STATUS");
			
			if(statusName != null) {
				// valueOf throws on a status name that is not a PlaylistManagerStatus constant;
				// only ERROR_EXPANDING has an effect.
				PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
				
				switch(status) {
				case ERROR_EXPANDING:
					audioActivity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
    }
};
