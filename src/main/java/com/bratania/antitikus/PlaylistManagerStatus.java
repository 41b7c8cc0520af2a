/*
 * Names the outcomes a playlist manager can report, starting from NONE.
 */
package com.bratania.antitikus;

/**
 * Last state reached by Audio158906_PlaylistManager. Sent in its ERROR broadcast by name.
 */
public enum PlaylistManagerStatus {
	NONE,
	LOADED,
	NOT_LOADED,
	EXPANDED,
	SAVED,
	ERROR_EXPANDING,
	ERROR_SAVING
}
