/*
 * Lets a bound client in the same process reach the service object directly, with no interface in
 * between.
 */
package com.bratania.antitikus;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to local clients by AudioService and AudioCacheService; it gives the service
 * itself, which the client casts to the class it bound.
 */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
