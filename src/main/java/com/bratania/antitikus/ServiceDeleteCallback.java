/*
 * Carries the uri and path of one delete so that its result can be reported against them.
 */
package com.bratania.antitikus;

/**
 * Ends a cache delete of AudioCacheService: a deleted file leaves the item READY and not
 * completed and is broadcast as DELETED; a failure is broadcast as an error.
 */
public class ServiceDeleteCallback implements FileDeleteTask.Callback {

	final AudioCacheService service;
	final String uri;
	final String path;

	public ServiceDeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	@Override
	public void onDeleted(boolean deleted) {
		if (deleted) {
			// Both the completion flag and the status are reset before the DELETED broadcast goes
			// out.
			service.setCompleted(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			// A failure only reports, keyed by path; the item's completion flag and status stay as
			// they were.
			service.broadcastErrorMessage(path, "Could not delete " + path);
		}
	}
}
