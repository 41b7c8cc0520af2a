/*
 * Five player states; a new Playlist starts out Idle.
 */
package com.bratania.antitikus;

/**
 * Player state of a playlist and of AudioService. Sent in broadcasts by name.
 */
public enum AudioState {
	Idle,
	Preparing,
	Playing,
	Paused,
	Stopped
}
