/*
 * Turns the stored player_type string back into a PlayerType.
 */
package com.bratania.antitikus;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default shared preferences.
 */
public class PodcastPreferences {
	static final String PLAYER_TYPE_KEY = "player_type";

	/** The stored PlayerType name, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());

		// A stored name that matches no constant makes valueOf throw IllegalArgumentException
		// instead of falling back to STREAM.
		return PlayerType.valueOf(name);
	}
}
