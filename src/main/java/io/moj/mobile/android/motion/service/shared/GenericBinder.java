package io.moj.mobile.android.motion.service.shared;

import android.os.Binder;

/**
 * Local binder that hands the bound service object straight to clients in the same process.
 */
public class GenericBinder<T> extends Binder {
	private final T service;

	public GenericBinder(T service) {
		this.service = service;
	}

	/**
	 * Gets the binder's service
	 *
	 * @return The service for the connection binder
	 */
	public T getService() {
		return service;
	}
}
