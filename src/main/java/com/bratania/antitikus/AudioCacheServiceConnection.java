/*
 * Hands the bound AudioCacheService to the activity and clears it when the connection drops.
 */
package com.bratania.antitikus;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio158906 to AudioCacheService: sets and clears the activity's audioCacheService.
 */
public class AudioCacheServiceConnection implements ServiceConnection {
	final Audio158906 activity;

	public AudioCacheServiceConnection(Audio158906 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder has to be a ServiceBinder wrapping an AudioCacheService; anything else fails
		// one of the casts.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioCacheService = null;
	}
}
