/*
 * Logs the user out by tearing down state in a fixed order. It cancels in-flight API calls and
 * waits briefly for them to drain, cleans up observers, and removes accounts under the
 * authenticator's write lock. It then clears notifications, deletes stored data, logs out the
 * authenticator, clears flagged preferences and resets Intercom. The work runs either through
 * execute, with callbacks fired in onPostExecute, or synchronously on the caller's thread through
 * blockingLogout.
 */
package io.moj.mobile.android.motion.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import io.fabric.sdk.android.services.concurrency.AsyncTask;
import io.intercom.android.sdk.Intercom;
import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.DualKeyPreference;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.util.AccountUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

public class LogoutTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = LogoutTask.class.getSimpleName();
	/**
	 * The drain wait is capped at 2000 ms and checked every 150 ms, so at most about 14 sleeps
	 * happen before cleanup goes ahead anyway.
	 */
	private static final long CANCEL_SLEEP_THRESHOLD_MS = 2000;
	private static final long CANCEL_SLEEP_MS = 150;

	private Context context;
	private List<Callback> callbacks = new ArrayList<>();

	public LogoutTask(Context context, Callback... callbacks) {
		// The application context keeps the task from holding an activity for as long as it runs.
		this.context = context.getApplicationContext();

		// A null varargs array and null entries are dropped, so the callback loops need no null
		// checks.
		if (callbacks != null) {
			for (Callback callback : callbacks) {
				if (callback != null) {
					this.callbacks.add(callback);
				}
			}
		}
	}

	@Override
	protected Void doInBackground(Void... args) {
		doLogout();
		return null;
	}

	@Override
	protected void onPostExecute(Void arg) {
		for (Callback callback : callbacks) {
			callback.onLogout();
		}
	}

	/**
	 * This blocks, sleeping and waiting on account removal, so it belongs on a worker thread.
	 */
	public void blockingLogout() {
		doLogout();
		for (Callback callback : callbacks) {
			callback.onLogout();
		}
	}

	public void appendCallback(Callback callback) {
		callbacks.add(callback);
	}

	private void doLogout() {
		// Cancel all outstanding calls
		App.getMojioClient().cancelAll();

		// Block until all calls are cancelled
		long cancelSleepThreshold = TimeUtils.getCurrentLocalTime(context) + CANCEL_SLEEP_THRESHOLD_MS;
		while (true)  {
			int pendingCount = App.getMojioClient().getPendingCallCount();
			// The loop stops once no calls are pending or the deadline passes; cleanup continues
			// even if some calls remain.
			if (pendingCount <= 0 || TimeUtils.getCurrentLocalTime(context) > cancelSleepThreshold)
				break;

			Log.v(TAG, "Waiting for all outstanding calls to be cancelled ("+pendingCount+" remaining)...");
			try {
				Thread.sleep(CANCEL_SLEEP_MS);
			} catch (InterruptedException ignore) {}
		}

		// Cleanup all observers
		App.getObserverManager().blockingCleanup();

		// Cleanup account info
		final Lock lock = App.getAuthenticator().getReadWriteLock().writeLock();

		// Holding the write lock keeps other users of the authenticator's lock out while accounts
		// are removed.
		lock.lock();
		try {
			AccountManager accountManager = AccountManager.get(context);

			Account[] accounts = accountManager.getAccountsByType(AccountUtils.getMojioAccountType(context));
			if (accounts.length > 0) {
				for (Account account : accounts) {
					AccountManagerFuture<Boolean> future = accountManager.removeAccount(account, null, null);
					if (future != null) {
						try {
							// getResult blocks until each removal finishes. A failure is logged
							// and the loop moves on to the next account.
							future.getResult();
						} catch (OperationCanceledException | IOException | AuthenticatorException e) {
							Log.e(TAG, "Error getting AccountManager.removeAccount() future", e);
						}
					}
				}
			}
		} finally {
			lock.unlock();
		}

		// Cancel all outstanding notifications
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		// Delete all stored data
		App.getDataManager().withContext(context).delete(ContentUri.forProvider(), null, (String[]) null);

		App.getAuthenticator().logout();

		// Clear preferences appropriately
		SharedPreferences.Editor prefEditor = Preference.getPrefs(context).edit();
		for (Preference pref : Preference.values()) {
			// Only preferences flagged isClearedOnLogout are removed; apply saves them
			// asynchronously.
			if (pref.isClearedOnLogout())
				prefEditor.remove(pref.getKey());
		}
		prefEditor.apply();

		DualKeyPreference.clear(context);

		// Intercom errors are caught and logged, so doLogout still returns normally and the
		// callbacks run.
		try {
			// Log out of intercom
			Intercom.client().reset();
		} catch (Exception e) {
			Log.e(TAG, "Error logging out from Intercom", e);
		}
	}

	public interface Callback {
		void onLogout();
	}
}
