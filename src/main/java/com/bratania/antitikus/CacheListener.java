/*
 * Callback a CacheStore calls with a uri and its new status.
 */
package com.bratania.antitikus;

/**
 * Told by a CacheStore when the status of an item changes.
 */
public interface CacheListener {

	void onStatusChanged(String uri, CacheStatus status);
}
