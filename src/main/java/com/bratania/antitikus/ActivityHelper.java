/*
 * Shows the network settings dialog the first time the player screen starts without a network, and
 * leaves the other lifecycle hooks empty.
 */
package com.bratania.antitikus;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks of the player screen. On start without a network it shows the network settings
 * dialog, once until resetState.
 */
public class ActivityHelper {

	/** Set once the network dialog has been shown; cleared by resetState. */
	private static boolean networkDialogShown = false;

	/**
	 * The flag is static, so it holds across activity instances in the process; a second start
	 * without a network shows nothing until resetState clears it.
	 */
	public static void onStart(Activity activity) {
		if(!networkDialogShown && !NetworkChecker.isAvailable()) {
			networkDialogShown = true;
			activity.showDialog(Audio158906.DIALOG_NETWORK_SETTINGS_ID);
		}
	}

	public static void resetState() {
		networkDialogShown = false;
	}

	/* Nothing to do for these in this app. */
	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}

	public static void setupContentLayout(Activity activity, LinearLayout contentLayout) {
	}
}
