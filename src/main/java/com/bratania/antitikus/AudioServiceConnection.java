/*
 * Binds the player activity to AudioService. Once the binder arrives, it stores the service and
 * the connected flag on Audio158906 and pushes the activity's playlist to the service if one is
 * loaded. It then redraws the controls from the service's state. The activity's fields are the
 * state both sides share, and a disconnect clears them, so later calls see no service.
 */
package com.bratania.antitikus;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio158906 to AudioService: hands the activity's playlist over and brings the
 * controls in line with the service. Disconnecting clears the activity's reference.
 */
public class AudioServiceConnection implements ServiceConnection {
	final Audio158906 activity;

	public AudioServiceConnection(Audio158906 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast expects the ServiceBinder handed out by AudioService in this process; any other
		// binder throws ClassCastException here.
		AudioService service = (AudioService) ((ServiceBinder) binder).getService();

		activity.audioService = service;
		activity.serviceConnected = true;

		if(activity.playlist != null) {
			activity.updateServicePlaylist(activity.playlist);
		}

		activity.refreshPlayerUi();
		activity.updatePlayPauseButtons(service.isPlaying());

		// A track of our playlist left paused blinks its time, as a Paused broadcast would.
		if(activity.isPlaylistPlaying() && service.getState() == AudioState.Paused) {
			activity.startBlinking();
		}

		// The share provider's text is built again with the service's track.
		activity.supportInvalidateOptionsMenu();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioService = null;
		activity.serviceConnected = false;
	}
}
