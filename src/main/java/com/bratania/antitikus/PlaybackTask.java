package com.bratania.antitikus;

/**
 * Type of Audio158906's playbackTask slot; the app never creates one.
 */
public class PlaybackTask {
}
