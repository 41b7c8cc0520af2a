/*
 * Application subclass that stores the application context in a static field at startup. This
 * gives static helpers such as isAvailable and MarketLauncher a context without one being passed
 * in. isAvailable asks ConnectivityManager for the active network on every call, so the answer is
 * never cached.
 */
package com.bratania.antitikus;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The application class (android:name=".NetworkChecker"): it runs before any activity or
 * service and keeps the application context, so isAvailable() can ask ConnectivityManager and
 * MarketLauncher the package manager.
 */
public class NetworkChecker extends Application {

	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/**
	 * False only when the context is known and the active network is missing or not connected.
	 * Without a context nothing is known, so the network is taken as available.
	 */
	public static boolean isAvailable() {
		if (context == null)
			return true;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
}
