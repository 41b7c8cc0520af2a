/*
 * Holds a cancelled flag that only cancel sets; nothing here reads it, and cancel never reports
 * failure.
 */
package com.bratania.antitikus;

/**
 * Type of Audio158906's loadTask slot, which onStop cancels; the app never creates one.
 */
public class PlaylistLoadTask {
	boolean cancelled;

	/** Marks the task cancelled; returns true as it has nothing running to refuse. */
	public boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return true;
	}
}
