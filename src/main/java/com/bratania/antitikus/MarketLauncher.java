/*
 * Builds store links from a sublink such as "details?id=PKG" and opens them. getAmazonId and
 * getWebMarketId rewrite the sublink for the two store forms, and isWebMarketAvailable decides
 * whether the web form is needed. openLink tries a primary uri, then a fallback. The store check
 * reads the context NetworkChecker stores, so it answers false until the application's onCreate
 * has run.
 */
package com.bratania.antitikus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store checks and links for Market112400: Amazon on Amazon devices, else Google Play.
 */
public class MarketLauncher {

	private static final String DETAILS_PREFIX = "details?id=";

	public static boolean isAmazonAvailable() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * @return "android?p=PKG" for a "details?id=PKG" sublink, else ""
	 */
	public static String getAmazonId(String sublink) {
		// Example: "details?id=com.x.y" gives "android?p=com.x.y"; a bare "details?id=", or any
		// other sublink, gives "".
		if(!sublink.startsWith(DETAILS_PREFIX) || sublink.length() == DETAILS_PREFIX.length()) {
			return "";
		}

		return "android?p=" + sublink.substring(DETAILS_PREFIX.length());
	}

	/**
	 * True when no installed app takes market:// links, so the store is reached through the web.
	 * Asked through the application context that NetworkChecker keeps; false before it is known.
	 */
	public static boolean isWebMarketAvailable() {
		Context context = NetworkChecker.context;

		return context != null && context.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details")), 0).isEmpty();
	}

	/**
	 * @return the Google Play web page for the sublink, "" when there is none
	 */
	public static String getWebMarketId(Context context, String sublink) {
		if(sublink.length() == 0) {
			return "";
		}

		// Sublinks starting with "details?" or "developer?" get the apps path, so "details?id=P"
		// becomes ".../store/apps/details?id=P"; any other sublink goes directly under
		// ".../store/".
		if(sublink.startsWith("details?") || sublink.startsWith("developer?")) {
			return "http://play.google.com/store/apps/" + sublink;
		}

		return "http://play.google.com/store/" + sublink;
	}

	/**
	 * Opens uri, or fallbackUri when no app takes it; toasts when neither opens.
	 */
	public static void openLink(Context context, String uri, String fallbackUri) {
		if(!view(context, uri) && !view(context, fallbackUri)) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}

	private static boolean view(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
		// startActivity throws.
		if(!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		try {
			context.startActivity(intent);
			return true;
		}
		catch(ActivityNotFoundException e) {
			return false;
		}
	}
}
