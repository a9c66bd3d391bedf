/*
 * Wraps a service in a Binder for local clients, which call serviceReference.get() and must expect
 * null once the service has been collected.
 */
package com.ElraVia.AnthonyRobbins;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands its clients a reference to the service
 * itself. The reference is weak so a client holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
} // End of ServiceBinder class ////////////////////////////////////////////
