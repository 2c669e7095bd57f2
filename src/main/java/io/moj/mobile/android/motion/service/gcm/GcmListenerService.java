/*
 * Routes incoming GCM messages. They are dropped while no primary user is stored, given to the
 * Intercom push client when it recognizes them, and otherwise offered to the app's observer
 * manager, with an error logged if no observer accepts the message.
 */
package io.moj.mobile.android.motion.service.gcm;

import android.os.Bundle;
import android.text.TextUtils;

import io.intercom.android.sdk.push.IntercomPushClient;
import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.Preference;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
	private static final String TAG = GcmListenerService.class.getSimpleName();

	/**
	 * One client per service instance, reused for every message it receives.
	 */
	private final IntercomPushClient intercomPushClient = new IntercomPushClient();

	@Override
	public void onMessageReceived(String from, Bundle data) {
		Log.i(TAG, "Received GCM message: from=" + from + "data=" + data);

		String primaryUserId = Preference.PRIMARY_USER.getValue(this);
		if (TextUtils.isEmpty(primaryUserId)) {
			Log.w(TAG, "User not logged in, suppressing notification");
		} else if (intercomPushClient.isIntercomPush(data)) {
			intercomPushClient.handlePush(getApplication(), data);
		} else {
			if (!App.getObserverManager().onGcmMessage(data)) {
				Log.e(TAG, "No service found to handle GCM message");
			}
		}
	}
}
