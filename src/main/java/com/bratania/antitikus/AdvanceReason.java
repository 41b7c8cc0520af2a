/*
 * AudioService passes COMPLETED when a track ends and MANUAL for next requests and for skips after
 * failures.
 */
package com.bratania.antitikus;

/**
 * Why a playlist moves to its next track: a user request, or the end of the current track.
 */
public enum AdvanceReason {
	MANUAL,
	COMPLETED
}
