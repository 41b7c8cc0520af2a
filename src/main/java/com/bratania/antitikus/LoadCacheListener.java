/*
 * Forwards each cache status change twice: first as a broadcast through the receiver's service,
 * then to that service's own listener if one is set. The service is looked up through the receiver
 * on every call.
 */
package com.bratania.antitikus;

/**
 * Set by AudioCacheLoaderReceiver on a loaded map: a status change becomes a STATUS_CHANGE
 * broadcast of the receiver's service and goes on to the service's listener.
 */
public class LoadCacheListener implements CacheListener {

	final AudioCacheLoaderReceiver receiver;

	public LoadCacheListener(AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		receiver.service.broadcastStatusChange(uri, status);
		if (receiver.service.listener != null)
			receiver.service.listener.onStatusChanged(uri, status);
	}
}
