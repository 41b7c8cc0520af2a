/*
 * Three end-of-track behaviours, persisted by constant name.
 */
package com.bratania.antitikus;

/**
 * What happens at the end of a track or of the playlist. Stored by name.
 */
public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
