/*
 * Bound service that keeps locally stored vehicles current while activities are attached.
 * SyncRunnable runs on the main-thread handler and calls sync repeatedly. If the WebSocket is
 * connected, sync writes the vehicles pushed since the last pass and fetches their current trips;
 * otherwise it polls the REST vehicle list. VehiclesCallback handles that poll: it can open a
 * WebSocket subscription seeded with the returned vehicles, fetches current trips, and reports
 * failures to attached NetworkErrorListener activities. After the last client unbinds, a delayed
 * runnable stops the service unless a client rebinds first. Nested helpers hold the service
 * through WeakReference.
 */
package io.moj.mobile.android.motion.service.vehicle;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.Resource;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.websocket.MojioWebSocketListener;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.AsyncWriterTask;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback;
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

public class VehicleUpdateService extends Service {
	public static final String TAG = VehicleUpdateService.class.getSimpleName();

	/**
	 * Clients reach this service instance directly through getService, so its methods run in the
	 * client's process and thread.
	 */
	private final GenericBinder<VehicleUpdateService> binder = new GenericBinder<>(this);

	private Handler handler;
	private SyncRunnable syncRunnable;
	private VehicleWsListener wsListener;
	private DelayedStopServiceRunnable delayedStopServiceRunnable;
	private Set<NetworkErrorListener> listeners;
	private boolean useWebSocket = false;

	/**
	 * Calling detach first removes any pending sync, so repeated attach calls leave one scheduled
	 * chain, not several. The first periodic pass runs after writingFrequencyMs; for example, 5000
	 * gives a pass every 5 s. With updateNow, the storage value is fetched and sync(true) runs at
	 * once, writing every known vehicle rather than only changed ones.
	 */
	public void attach(Activity activity, int writingFrequencyMs, boolean updateNow) {
		detach(activity);

		syncRunnable.setWritingFrequencyMs(writingFrequencyMs);
		handler.postDelayed(syncRunnable, writingFrequencyMs);

		if (updateNow) {
			syncVehicleStorage();
			sync(true);
		}

		if (activity instanceof NetworkErrorListener)
			listeners.add((NetworkErrorListener) activity);
	}

	/**
	 * syncRunnable is shared, so this stops periodic syncing for every attached activity, not just
	 * this one. A listener is removed only if the activity implements NetworkErrorListener.
	 */
	public void detach(Activity activity) {
		handler.removeCallbacks(syncRunnable);

		if (activity instanceof NetworkErrorListener)
			listeners.remove(activity);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		useWebSocket = getResources().getBoolean(R.bool.use_websocket);
		handler = new Handler(Looper.getMainLooper());
		// Integer.MAX_VALUE is only a placeholder period. attach always sets the real one before
		// it first posts the runnable.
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
		// The system will not recreate the service after killing it; bindings alone drive its
		// lifetime.
		return START_NOT_STICKY;
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		handler.removeCallbacks(delayedStopServiceRunnable);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for the next client, and that is where
		// this pending stop is cancelled.
		handler.postDelayed(delayedStopServiceRunnable, getResources().getInteger(R.integer.service_keep_alive_in_background_ms));
		return true;
	}

	void notifyListeners(Integer responseCode) {
		for (NetworkErrorListener listener : listeners)
			listener.onUpdateError(responseCode);
	}

	private void pollAll() {
		Log.v(TAG, "Polling for all vehicles");
		Callback<ListResponse<Vehicle>> callback = DataPersistingCallback.wrap(new VehiclesCallback(this)).withDelete(Vehicle.class);
		// Limits the poll to the configured number of vehicles.
		Query query = new Query().top(getResources().getInteger(R.integer.vehicles_to_sync));
		App.getMojioClient().rest().getVehicles(query).enqueue(callback);
	}

	private void connectAllToWebSocket(List<Vehicle> vehicleList) {
		// Removing the old listener first keeps a single subscription. The new listener's map is
		// seeded with the REST list, so later pushes overlay known vehicles.
		disconnectAllWebSocket();
		wsListener = new VehicleWsListener(vehicleList);
		try {
			Log.v(TAG, "Connecting to WebSocket");
			App.getMojioClient().webSocket().getVehicles(wsListener);
		} catch (IOException e) {
			// A failed connect is only logged. connected stays false, so sync keeps polling.
			Log.e(TAG, e.getMessage());
		}
	}

	private void disconnectAllWebSocket() {
		if (wsListener != null) {
			Log.v(TAG, "Disconnected from WebSocket");
			App.getMojioClient().webSocket().removeListener(wsListener);
			wsListener = null;
		}
	}

	/**
	 * The lock matches the one in onResponse, so socket pushes cannot change the id set while it
	 * is iterated or while wsListener.sync writes and clears it. Trips are fetched only for
	 * changed vehicles that report a current trip.
	 */
	private void sync(boolean updateAll) {
		// If we're connected to the web socket, write latest vehicles to database and update trips
		if (wsListener != null && wsListener.connected) {
			synchronized (wsListener.updatedVehicleIds) {
				for (String vehicleId : wsListener.updatedVehicleIds) {
					final Vehicle vehicle = wsListener.vehicleMap.get(vehicleId);
					if (vehicle.getCurrentTrip() != null)
						App.getMojioClient().rest().getVehicleTrip(vehicleId, vehicle.getCurrentTrip()).enqueue(new DataPersistingCallback<>());
				}

				wsListener.sync(updateAll);
			}
		} else {
			pollAll();
		}
	}

	private void syncVehicleStorage() {
		final String userId = Preference.PRIMARY_USER.getValue(this);
		// Fetches the user's "Motion.Vehicles" storage value; the callback is given the same key
		// to persist it.
		App.getMojioClient().storage().getStorageValue(Resource.USER.getPath(), userId, "Motion.Vehicles").enqueue(new StorageUpdateDataPersistingCallback("Motion.Vehicles"));
	}

	/**
	 * Each pushed message replaces that vehicle in vehicleMap and marks its id until the next sync
	 * writes it. connected follows the socket's connect, disconnect and error callbacks.
	 */
	private static class VehicleWsListener extends MojioWebSocketListener {
		boolean connected = false;
		Set<String> updatedVehicleIds = new HashSet<>();
		Map<String, Vehicle> vehicleMap = new ConcurrentHashMap<>();

		VehicleWsListener(List<Vehicle> vehicleList) {
			for (Vehicle vehicle : vehicleList)
				vehicleMap.put(vehicle.getId(), vehicle);
		}

		void sync(boolean updateAll) {
			if (updateAll)
				syncAll();
			else
				syncIncremental();

			// Clearing after the write means the next incremental pass sees only vehicles pushed
			// since then.
			updatedVehicleIds.clear();
		}

		private void syncIncremental() {
			if (!updatedVehicleIds.isEmpty()) {
				Log.v(TAG, "Update only changed vehicles in database");
				batchWrite(updatedVehicleIds);
			}
		}

		private void syncAll() {
			Log.v(TAG, "Update all vehicles in database");
			batchWrite(vehicleMap.keySet());
		}

		/**
		 * Deleted vehicles leave the map and each gets its own writer task; the rest go out in one
		 * batched DataResponse. Example: ids {a, b, c} with b deleted gives one task for b and one
		 * for [a, c].
		 */
		private void batchWrite(Set<String> vehicleIdList) {
			List<Vehicle> vehicleList = new ArrayList<>();

			for (String vehicleId : vehicleIdList) {
				final Vehicle vehicle = vehicleMap.get(vehicleId);

				if (vehicle.getDeleted()) {
					vehicleMap.remove(vehicleId);
					new AsyncWriterTask(vehicle).execute();
				} else {
					vehicleList.add(vehicle);
				}
			}

			// Skips the batch write when every listed vehicle was deleted or the set was empty.
			if (vehicleList.size() > 0) {
				DataResponse<Vehicle> vehicleDataResponse = new DataResponse<>();
				vehicleDataResponse.setData(vehicleList);
				new AsyncWriterTask(vehicleDataResponse).execute();
			}
		}

		@Override
		public void onResponse(String text) {
			Vehicle vehicle = App.getGson().fromJson(text, Vehicle.class);
			synchronized (updatedVehicleIds) {
				updatedVehicleIds.add(vehicle.getId());
				vehicleMap.put(vehicle.getId(), vehicle);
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
		public void onError(Exception e) {
			connected = false;
		}
	}

	/**
	 * Handles the REST vehicle poll and does nothing once the service has been garbage-collected.
	 */
	private static class VehiclesCallback implements Callback<ListResponse<Vehicle>> {
		private WeakReference<VehicleUpdateService> parentRef;

		VehiclesCallback(VehicleUpdateService parent) {
			parentRef = new WeakReference<>(parent);
		}

		@Override
		public void onResponse(Call<ListResponse<Vehicle>> call, Response<ListResponse<Vehicle>> response) {
			VehicleUpdateService parent = parentRef.get();
			if (parent != null) {
				if (response.isSuccessful()) {
					// handler is null once onDestroy has run, so no subscription is opened then.
					if (parent.useWebSocket && parent.handler != null)
						parent.connectAllToWebSocket(response.body().getData());

					// Map current trip into database
					for (Vehicle vehicle : response.body().getData()) {
						if (vehicle.getCurrentTrip() != null)
							App.getMojioClient().rest().getVehicleTrip(vehicle.getId(), vehicle.getCurrentTrip()).enqueue(new DataPersistingCallback<>());
					}
				} else {
					// Error responses pass their HTTP status code to the listeners.
					parent.notifyListeners(response.code());
				}
			}
		}

		@Override
		public void onFailure(Call<ListResponse<Vehicle>> call, Throwable t) {
			VehicleUpdateService parent = parentRef.get();
			if (parent != null) {
				// null tells listeners that no HTTP response was received at all.
				parent.notifyListeners(null);
			}
		}
	}

	private static class DelayedStopServiceRunnable implements Runnable {
		private WeakReference<VehicleUpdateService> parentRef;

		DelayedStopServiceRunnable(VehicleUpdateService parent) {
			parentRef = new WeakReference<>(parent);
		}

		@Override
		public void run() {
			VehicleUpdateService parent = parentRef.get();
			if (parent != null) {
				// This is reached only if the keep-alive delay elapsed without onRebind removing
				// this runnable.
				parent.stopSelf();
			}
		}
	}

	private static class SyncRunnable implements Runnable {
		private WeakReference<VehicleUpdateService> parentRef;
		private int writingFrequencyMs;

		SyncRunnable(VehicleUpdateService parent, int writingFrequencyMs) {
			parentRef = new WeakReference<>(parent);
			this.writingFrequencyMs = writingFrequencyMs;
		}

		void setWritingFrequencyMs(int writingFrequencyMs) {
			this.writingFrequencyMs = writingFrequencyMs;
		}

		@Override
		public void run() {
			VehicleUpdateService parent = parentRef.get();
			if (parent != null) {
				parent.sync(false);
				// Reposting itself keeps the chain going until detach or onDestroy removes it. The
				// period is read on each run, so a new frequency from attach applies from the next
				// pass.
				parent.handler.postDelayed(this, this.writingFrequencyMs);
			}
		}
	}
}
