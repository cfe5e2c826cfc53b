package com.draletro.dosendev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; the service is held weakly so a bound client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		// Readers must check get() for null once the service is gone.
		serviceReference = new WeakReference<T>(service);
	}
}
