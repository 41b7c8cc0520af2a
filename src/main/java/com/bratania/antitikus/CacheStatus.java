/*
 * Lifecycle states of one cached file; NONE is a new CacheItem's default.
 */
package com.bratania.antitikus;

/**
 * State of one cached audio file. Stored and broadcast by name().
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
