/*
 * Fetches a GCM instance ID token on the IntentService worker thread, saves it to preferences,
 * sends it to Intercom and broadcasts a success event. Any IOException, including one built from
 * an error token, broadcasts the failure event instead and leaves the stored token unchanged.
 */
package io.moj.mobile.android.motion.service.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import io.intercom.android.sdk.push.IntercomPushClient;
import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.event.LocalEvent;
import io.moj.mobile.android.motion.event.LocalEventManager;

import java.io.IOException;

public class GcmRegistrationService extends IntentService {
	private static final String TAG = GcmRegistrationService.class.getSimpleName();

	private final IntercomPushClient intercomPushClient = new IntercomPushClient();

	public static Intent newIntent(Context context) {
		return new Intent(context, GcmRegistrationService.class);
	}

	public GcmRegistrationService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Log.v(TAG, "Retrieving GCM Instance ID...");
			InstanceID instanceId = InstanceID.getInstance(this);
			String token = instanceId.getToken(getString(R.string.gcm_sender_id), "GCM", null);
			// A token beginning with "Error" is turned into an IOException so it takes the failure
			// path and is never stored or sent; a null token passes this check.
			if (token != null && token.startsWith("Error")) {
				throw new IOException(token);
			}
			Log.d(TAG, "Got GCM InstanceID");

			// Saved before the success broadcast, so receivers reading the preference see the new
			// token.
			Preference.GCM_INSTANCE_ID.setValue(this, token);

			intercomPushClient.sendTokenToIntercom(getApplication(), token);

			LocalEventManager.broadcast(this, LocalEvent.GCM_REGISTRATION_SUCCESS);
		} catch (IOException e) {
			Log.e(TAG, "Error getting new GCM token", e);
			LocalEventManager.broadcast(this, LocalEvent.GCM_REGISTRATION_FAILURE);
		}
	}
}
