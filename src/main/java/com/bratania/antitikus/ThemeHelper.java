/*
 * Fixed theme hooks: one theme index, the app name as title, and action bar setup from
 * StyleHelper's options. The apply, refresh and menu hooks do nothing.
 */
package com.bratania.antitikus;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Theme and action bar setup. The app has a single theme (index 0) whose title is the app name.
 */
public class ThemeHelper {

	public static int getThemeIndex(Context context) {
		// Always 0, whatever the context.
		return 0;
	}

	/** The app's title, also used in share text. */
	public static String getTitle(Context context, int themeIndex) {
		// The index is ignored.
		return context.getString(R.string.app_name);
	}

	/**
	 * @param style display options from StyleHelper.getStyle
	 */
	public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int style) {
		// setDisplayOptions replaces every option with style, so the home-as-up setting comes
		// after it to avoid being overwritten.
		actionBar.setDisplayOptions(style);
		actionBar.setTitle(R.string.app_name);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/* With a single theme there is nothing to apply or refresh. */
	public static void applyTheme(Activity activity, ActionBar actionBar, int themeIndex) {
	}

	public static void refreshActionBar(ActionBar actionBar, int themeIndex) {
	}

	/**
	 * The default menu holds only refresh, which the activity handles itself.
	 * @return true when the item was handled here
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		// Always false, so every item goes on to the caller's own handling.
		return false;
	}
}
