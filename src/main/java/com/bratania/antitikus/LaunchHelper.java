/*
 * The hook's body is empty, so calling it has no effect.
 */
package com.bratania.antitikus;

import android.app.Activity;

/**
 * Launch-time hook of the player screen; the app has nothing to do here.
 */
public class LaunchHelper {

	public static void onActivityCreated(Activity activity) {
	}
}
