/*
 * Receives the ringtone service's success and error broadcasts for the audio activity; both
 * branches are empty, so neither result changes the screen.
 */
package com.bratania.antitikus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio158906$SetRingtoneReceiver extends BroadcastReceiver { 
	final Audio158906 audioActivity;

	public Audio158906$SetRingtoneReceiver(Audio158906 activity) {
		super();
		this.audioActivity = activity;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if("com.bratania.antitikus.SetRingtoneService.RINGTONE_SET".equals(action)) {
			/* Don't need to do anything. */
		}
		else if("com.bratania.antitikus.SetRingtoneService.ERROR".equals(action)) {
			
		}
	}
};
