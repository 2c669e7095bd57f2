/*
 * Tracks one bound service for a client. onServiceConnected stores the binder,
 * onServiceDisconnected clears it, and getService reads through whatever binder is current, so it
 * returns null before connection and after disconnection.
 */
package io.moj.mobile.android.motion.service.shared;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class GenericServiceConnection<T> implements ServiceConnection {
	private GenericBinder<T> binder;
	private final String TAG;

	public GenericServiceConnection(String className) {
		TAG = className;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.v(TAG, getClass().getSimpleName() + " connected to " + name.getShortClassName());
		// This cast works only if the service's onBind returns a GenericBinder, as
		// VehicleUpdateService does. Any other IBinder fails here with a ClassCastException.
		this.binder = (GenericBinder<T>) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.v(TAG, getClass().getSimpleName() + " disconnected from " + name.getShortClassName());
		this.binder = null;
	}

	/**
	 * Gets the connected service
	 *
	 * @return The service if connected, null otherwise
	 */
	public T getService() {
		return binder == null ? null : binder.getService();
	}
}
