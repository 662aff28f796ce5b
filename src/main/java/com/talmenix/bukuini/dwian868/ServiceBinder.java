/*
 * Hands a local service to clients that bind to it in the same process.
 */
package com.talmenix.bukuini.dwian868;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind. Clients read the service through serviceRef, which
 * does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		// Because the reference is weak, serviceRef.get() can return null once the service has
		// been collected, so clients must check.
		serviceRef = new WeakReference<T>(service);
	}
}
