/*
 * Starts GcmRegistrationService whenever the instance ID token is refreshed, so a new token is
 * fetched, stored and forwarded.
 */
package io.moj.mobile.android.motion.service.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import io.moj.java.sdk.logging.Log;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {
	private static final String TAG = GcmInstanceIDListenerService.class.getSimpleName();

	@Override
	public void onTokenRefresh() {
		Log.i(TAG, "onTokenRefresh()");

		Intent intent = new Intent(this, GcmRegistrationService.class);
		startService(intent);
	}
}
