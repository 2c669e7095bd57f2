/*
 * Keeps the local copy of the user's mojios current while activities are bound. attach schedules
 * SyncRunnable on a main-looper handler. Each sync writes websocket-collected changes when
 * connected, or else runs a REST poll through DataPersistingCallback whose success, with the
 * use_websocket flag set, seeds a websocket listener. Errors go to attached activities
 * implementing NetworkErrorListener. After unbinding, the service stops itself after a keep-alive
 * delay.
 */
package io.moj.mobile.android.motion.service.mojio;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.websocket.MojioWebSocketListener;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.AsyncWriterTask;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.service.shared.GenericBinder;
import io.moj.mobile.android.motion.service.shared.NetworkErrorListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This service is used to update all mojios of the logged in user.
 * Call {@link #attach(Activity, int, boolean)} to update data periodically.
 * Use {@link #detach(Activity)} when the updates are no longer required.
 */
public class MojioUpdateService extends Service {
	public static final String TAG = MojioUpdateService.class.getSimpleName();

	private final GenericBinder<MojioUpdateService> binder = new GenericBinder<>(this);

	/**
	 * One runnable shared by all attached activities; each attach overwrites its period.
	 */
	private SyncRunnable syncRunnable;
	private DelayedStopServiceRunnable delayedStopServiceRunnable;
	/**
	 * Created in onCreate and set to null in onDestroy; MojiosCallback checks it for null to tell
	 * that the service is gone.
	 */
	private Handler handler;
	/**
	 * A set, so attaching the same activity twice registers it only once.
	 */
	private Set<NetworkErrorListener> listeners;

	private boolean useWebSocket = false;
	private MojioWsListener wsListener;

	/**
	 * Detaches first so only one sync chain stays pending. E.g. attach(a, 30000, true) syncs at
	 * once with updateAll=true, then every 30 s with updateAll=false; the first scheduled run
	 * comes after one full period.
	 */
	public void attach(Activity context, int writingFrequencyMs, boolean startNow) {
		detach(context);
		syncRunnable.setWritingFrequencyMs(writingFrequencyMs);
		handler.postDelayed(syncRunnable, writingFrequencyMs);
		if (startNow) {
			sync(true);
		}
		if (context instanceof NetworkErrorListener) {
			listeners.add((NetworkErrorListener) context);
		}
	}

	public void detach(Activity context) {
		// Removes the shared runnable, so detaching any activity stops periodic syncing for all
		// attached ones.
		handler.removeCallbacks(syncRunnable);
		if (context instanceof NetworkErrorListener) {
			listeners.remove(context);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		useWebSocket = getResources().getBoolean(R.bool.use_websocket);
		handler = new Handler(Looper.getMainLooper());
		// The period is replaced by attach before the runnable is first posted.
		syncRunnable = new SyncRunnable(this, Integer.MAX_VALUE);
		delayedStopServiceRunnable = new DelayedStopServiceRunnable(this);
		listeners = new HashSet<>();
		Log.v(TAG, "Service started");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		disconnectAllWebSocket();
		handler.removeCallbacks(syncRunnable);
		handler = null;
		listeners.clear();
		Log.v(TAG, "Service stopped");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not recreated after being killed; the lifetime is driven by binding rather than start
		// commands.
		return START_NOT_STICKY;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		// Cancels the stop that was posted when the last client unbound.
		handler.removeCallbacks(delayedStopServiceRunnable);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Automatically stop service after keep alive period
		handler.postDelayed(delayedStopServiceRunnable, getResources().getInteger(R.integer.service_keep_alive_in_background_ms));
		return false;
	}

	/**
	 * errorCode is the HTTP status of an unsuccessful response, or null when the request failed
	 * without one.
	 */
	void notifyListeners(Integer errorCode) {
		for (NetworkErrorListener listener : listeners) {
			listener.onUpdateError(errorCode);
		}
	}

	private void pollAll() {
		Log.v(TAG, "Polling for all mojios");

		Callback<ListResponse<Mojio>> callback = DataPersistingCallback.wrap(new MojiosCallback(this)).withDelete(Mojio.class);

		// Caps the number of mojios fetched with the mojios_to_sync resource value.
		Query query = new Query().top(getResources().getInteger(R.integer.mojios_to_sync));

		// Asynchronous; the callback can arrive after onDestroy, so it reaches the service only
		// through a weak reference.
		App.getMojioClient().rest().getMojios(query).enqueue(callback);
	}

	private void connectAllToWebSocket(List<Mojio> mojioList) {
		// Drops any earlier listener so at most one is registered with the websocket client.
		disconnectAllWebSocket();

		wsListener = new MojioWsListener(mojioList);

		try {
			Log.v(TAG, "Connecting to WebSocket");
			App.getMojioClient().webSocket().getMojios(wsListener);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void disconnectAllWebSocket() {
		if (wsListener != null) {
			Log.v(TAG, "Disconnected from WebSocket");
			App.getMojioClient().webSocket().removeListener(wsListener);
			wsListener = null;
		}
	}

	private void sync(boolean updateAll) {
		// The websocket path is used only after onConnected has fired; otherwise a poll runs, and
		// a successful poll rebuilds the websocket listener.
		if (wsListener != null && wsListener.connected) {
			wsListener.sync(updateAll);
		} else {
			pollAll();
		}
	}

	/**
	 * Holds the service weakly, so a pending post does not keep it reachable; if it has been
	 * collected, run does nothing.
	 */
	private static class DelayedStopServiceRunnable implements Runnable {
		private WeakReference<MojioUpdateService> parentRef;

		DelayedStopServiceRunnable(MojioUpdateService parent) {
			this.parentRef = new WeakReference<>(parent);
		}

		@Override
		public void run() {
			MojioUpdateService parent = parentRef.get();
			if (parent != null) {
				parent.stopSelf();
			}
		}
	}

	private static class SyncRunnable implements Runnable {
		private WeakReference<MojioUpdateService> parentRef;
		private int writingFrequencyMs;

		SyncRunnable(MojioUpdateService parent, int writingFrequencyMs) {
			this.parentRef = new WeakReference<>(parent);
			this.writingFrequencyMs = writingFrequencyMs;
		}

		void setWritingFrequencyMs(int writingFrequencyMs) {
			this.writingFrequencyMs = writingFrequencyMs;
		}

		@Override
		public void run() {
			MojioUpdateService parent = parentRef.get();
			if (parent != null) {
				parent.sync(false);
				// Reschedules itself, so the chain continues until removeCallbacks is called in
				// detach, attach or onDestroy.
				parent.handler.postDelayed(this, writingFrequencyMs);
			}
		}
	}

	private static class MojiosCallback implements Callback<ListResponse<Mojio>> {
		private WeakReference<MojioUpdateService> parentRef;

		MojiosCallback(MojioUpdateService parent) {
			this.parentRef = new WeakReference<>(parent);
		}

		@Override
		public void onResponse(Call<ListResponse<Mojio>> call, Response<ListResponse<Mojio>> response) {
			MojioUpdateService parent = parentRef.get();
			if (parent != null) {
				if (response.isSuccessful()) {
					// handler is null once onDestroy has run, so no subscription is opened then.
					if (parent.useWebSocket && parent.handler != null) {
						// The polled list seeds the listener's map, which syncAll later writes in
						// full.
						parent.connectAllToWebSocket(response.body().getData());
					}
				} else {
					parent.notifyListeners(response.code());
				}
			}
		}

		@Override
		public void onFailure(Call<ListResponse<Mojio>> call, Throwable t) {
			MojioUpdateService parent = parentRef.get();
			if (parent != null) {
				parent.notifyListeners(null);
			}
		}
	}

	private static class MojioWsListener extends MojioWebSocketListener {
		boolean connected = false;
		/**
		 * Ids changed since the last sync; this set is also the lock shared by sync and
		 * onResponse.
		 */
		Set<String> updatedMojioIds = new HashSet<>();
		/**
		 * Latest copy of each mojio by id; a ConcurrentHashMap allows batchWrite to remove entries
		 * while syncAll iterates its keySet.
		 */
		Map<String, Mojio> mojioMap = new ConcurrentHashMap<>();

		MojioWsListener(List<Mojio> mojioList) {
			for (Mojio mojio : mojioList) {
				mojioMap.put(mojio.getId(), mojio);
			}
		}

		/**
		 * The ids are cleared after either mode, so the next incremental sync writes only changes
		 * that arrive later.
		 */
		void sync(boolean updateAll) {
			synchronized (updatedMojioIds) {
				if (updateAll) {
					syncAll();
				} else {
					syncIncremental();
				}
				updatedMojioIds.clear();
			}
		}

		private void syncIncremental() {
			if (!updatedMojioIds.isEmpty()) {
				Log.v(TAG, "Update only changed mojios in database");
				batchWrite(updatedMojioIds);
			}
		}

		private void syncAll() {
			Log.v(TAG, "Update all mojios in database");
			batchWrite(mojioMap.keySet());
		}

		private void batchWrite(Set<String> mojioIdList) {
			List<Mojio> mojioList = new ArrayList<>();
			for (String mojioId : mojioIdList) {
				Mojio mojio = mojioMap.get(mojioId);
				// Deleted mojios are removed from the map and written one by one; all others are
				// gathered into a single DataResponse for one write.
				if (mojio.getDeleted()) {
					mojioMap.remove(mojioId);
					new AsyncWriterTask(mojio).execute();
				} else {
					mojioList.add(mojio);
				}
			}
			if (mojioList.size() > 0) {
				DataResponse<Mojio> mojioDataResponse = new DataResponse<>();
				mojioDataResponse.setData(mojioList);
				new AsyncWriterTask(mojioDataResponse).execute();
			}
		}

		@Override
		public void onResponse(String text) {
			// Each message is parsed as one Mojio, replacing the stored copy and marking its id
			// for the next incremental sync.
			Mojio mojio = App.getGson().fromJson(text, Mojio.class);
			synchronized (updatedMojioIds) {
				updatedMojioIds.add(mojio.getId());
				mojioMap.put(mojio.getId(), mojio);
			}
		}

		@Override
		public void onConnected(Map<String, List<String>> headers) {
			connected = true;
		}

		@Override
		public void onDisconnected() {
			connected = false;
		}

		@Override
		public void onError(Exception exception) {
			connected = false;
		}
	}
}
