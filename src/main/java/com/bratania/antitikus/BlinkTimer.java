/*
 * Holder for the paused-time blink; its handler uses the main looper, so the blink runnable
 * touches views on the UI thread.
 */
package com.bratania.antitikus;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds what Audio158906 needs to blink the current time while paused: the main-thread handler,
 * the blink runnable, whether it runs, and the delay between blinks.
 */
public class BlinkTimer {
	Handler handler = new Handler(Looper.getMainLooper());
	Runnable runnable;
	boolean running;
	long delay = 500;

	public BlinkTimer(Runnable runnable) {
		this.runnable = runnable;
	}
}
