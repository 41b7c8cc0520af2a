/*
 * Fixed action bar display options for every screen.
 */
package com.bratania.antitikus;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

/**
 * Gives the action bar style of a screen: its ActionBar display options. The app has one style,
 * so every screen name gets the same options.
 */
public class StyleHelper {

	/** Home icon and title shown. */
	public int getStyle(Context context, String screen) {
		// Context and screen are ignored; the result is the bitwise OR of the two flags, which
		// ThemeHelper.setupActionBar applies whole.
		return ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
	}
}
