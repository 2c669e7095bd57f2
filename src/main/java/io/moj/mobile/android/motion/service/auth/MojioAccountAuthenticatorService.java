/*
 * Hosts the account authenticator so the system AccountManager can bind to it. The authenticator
 * is created once in onCreate, and onBind returns its binder only for the authenticator intent
 * action, returning null for any other intent.
 */
package io.moj.mobile.android.motion.service.auth;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class MojioAccountAuthenticatorService extends Service {

	private MojioAccountAuthenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new MojioAccountAuthenticator(this);
	}

	@Nullable
	@Override
	@SuppressWarnings("all")
    public IBinder onBind(Intent intent) {
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return authenticator.getIBinder();
        } else {
            return null;
        }
	}
}
