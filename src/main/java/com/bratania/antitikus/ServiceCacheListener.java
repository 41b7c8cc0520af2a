/*
 * Fans one cache status change out to two receivers.
 */
package com.bratania.antitikus;

/**
 * Set by AudioCacheService on its own map: a status change becomes a STATUS_CHANGE broadcast and
 * goes on to the service's listener.
 */
public class ServiceCacheListener implements CacheListener {

	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		service.broadcastStatusChange(uri, status);
		// The broadcast always goes first; the listener field is read on each call, so a listener
		// set or cleared later takes effect from the next change.
		if (service.listener != null)
			service.listener.onStatusChanged(uri, status);
	}
}
