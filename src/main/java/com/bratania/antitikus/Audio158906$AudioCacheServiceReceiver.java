/*
 * A broadcast receiver holding a reference to the audio activity; its onReceive ignores every
 * intent it gets.
 */
package com.bratania.antitikus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio158906$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio158906 audioActivity;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
