/*
 * Two play orders; renaming a constant breaks values already stored.
 */
package com.bratania.antitikus;

/**
 * Order in which a playlist plays its tracks. Stored by name.
 */
public enum PlaylistMode {
	SEQUENTIAL,
	SHUFFLE
}
