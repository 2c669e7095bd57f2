/*
 * Silences the phone's ringer while the user is judged to be inside a vehicle during a trip, and
 * puts the saved ringer mode back afterwards. A trip-start command loads the primary user, off the
 * main thread when it is not cached, then requests that user's DND settings and starts location
 * updates. Each accurate fix adds a location to UserInVehicleRecognizer and fetches vehicles.
 * Vehicle states and settings also feed the recognizer, and resolveDndStatus silences or restores
 * the ringer once the answer is known. Trip stops and missing permissions go through onTripEnded,
 * which restores the ringer, drops location updates, restarts activity recognition and stops the
 * service.
 */
package io.moj.mobile.android.motion.service.dnd;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.values.StorageEntry;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.service.awareness.ActivityRecognitionService;
import io.moj.mobile.android.motion.util.PermissionUtils;
import io.moj.mobile.android.motion.util.TimeUtils;
import io.moj.mobile.android.motion.util.UnexpectedServerErrorException;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DndService extends Service {

    private static final String TAG = DndService.class.getSimpleName();

    private static final String PREF_FILE = "dnd-service";
    /**
     * Holds the ringer mode saved before silencing, which is read back on restore;
     * DndManager.start also writes it through saveCurrentRingerMode.
     */
    private static final String PREF_RINGER_MODE = "PREF_RINGER_MODE";
    /**
     * Boolean extra: true asks for DND handling of a trip, false asks to stop. A missing extra or
     * a null intent counts as false.
     */
    private static final String BUNDLE_KEY_ACTIVE = "BUNDLE_KEY_ACTIVE";
    private static final String BUNDLE_KEY_VEHICLE_ID = "BUNDLE_KEY_VEHICLE_ID";
    /**
     * Minimum time between updates from each provider; the minimum distance passed with it is 0.
     */
    private static final long LOCATION_UPDATE_THROTTLE_MS = 5000;
    /**
     * Fixes whose reported accuracy is 20 m or worse are dropped by GpsLocationListener.
     */
    private static final float REQUIRED_GPS_ACCURACY_METERS = 20;

    private LocationManager locationManager;
    private LocationListener locationListener;
    private StorageHelper storageHelper;

    // Cached user, set once loaded
    private User user;
    /**
     * Gathers locations, vehicle states and DND settings; its two answers decide whether DND
     * status is resolved.
     */
    private UserInVehicleRecognizer userInVehicleRecognizer;

    /**
     * Prevents registering the listener twice and skips removal when it was never added.
     */
    private boolean registeredForLocationUpdates = false;
    /**
     * True only while this service has silenced the ringer, so the ringer mode is restored only
     * after this service changed it.
     */
    private boolean setToDndMode = false;
    /**
     * Set in onDestroy; asynchronous results that arrive later check it and are dropped.
     */
    private boolean destroyed = false;

    public static Intent newTripStartedIntent(Context context) {
        Intent intent = new Intent(context, DndService.class);
        intent.putExtra(BUNDLE_KEY_ACTIVE, true);
        return intent;
    }

    public static Intent newTripStoppedIntent(Context context) {
        Intent intent = new Intent(context, DndService.class);
        intent.putExtra(BUNDLE_KEY_ACTIVE, false);
        return intent;
    }

    /**
     * Sent on ignition off so onStartCommand can compare the stopping vehicle with the vehicle the
     * user is in.
     */
    public static Intent newTripStoppedIntent(Context context, String vehicleId) {
        Intent intent = new Intent(context, DndService.class);
        intent.putExtra(BUNDLE_KEY_ACTIVE, false);
        intent.putExtra(BUNDLE_KEY_VEHICLE_ID, vehicleId);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        storageHelper = new StorageHelper(this, App.getMojioClient(), App.getGson());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new GpsLocationListener(this);

        // Created once per service instance with the current local time, so what it gathers
        // carries over across repeated start commands until the service is destroyed.
        userInVehicleRecognizer = new UserInVehicleRecognizer(this, TimeUtils.getCurrentLocalTime(this));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        boolean isTripInProgress = getActiveFromExtra(intent);

        String vehicleId = getVehicleIdFromExtra(intent);
        // A stop whose vehicle ID matches the vehicle the user is in ends here. A stop for another
        // vehicle leaves the trip going.
        if (!isTripInProgress && vehicleId != null) {
            Vehicle vehicleUserIsIn = userInVehicleRecognizer.getVehicleUserIsIn();
            if (vehicleUserIsIn != null && vehicleUserIsIn.getId().equals(vehicleId)) {
                // The trip stopped for the vehicle the user is in.
                onTripEnded(true);
                return START_REDELIVER_INTENT;
            } else if (vehicleUserIsIn != null) {
                return START_REDELIVER_INTENT;
            }
        }

        // A vehicle-specific stop arriving before any vehicle is recognized falls through to here
        // and, being a stop, ends the trip in the else branch.
        if (isTripInProgress && hasLocationPermissions()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // From API 24, silencing the ringer requires notification policy access, so without it
            // the trip is ended at once instead of tracked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && !notificationManager.isNotificationPolicyAccessGranted()) {
                onTripEnded(true);
            } else if (user == null) {
                // Load the user on a background thread first
                new UserLoadAsyncTask(this).execute();
            } else {
                // A user cached from an earlier command skips the database query.
                onUserLoaded(user);
            }
        } else {
            onTripEnded(true);
        }

        // START_REDELIVER_INTENT makes the system deliver the last intent again if the process is
        // killed, so a trip start is replayed after a restart.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before anything else so callbacks still in flight see the service as gone.
        destroyed = true;
        // Passing false restores the ringer and stops location updates without calling stopSelf
        // again or restarting activity recognition.
        onTripEnded(false);
    }

    private boolean getActiveFromExtra(Intent intent) {
        return intent != null
                && intent.getBooleanExtra(BUNDLE_KEY_ACTIVE, false);
    }

    private String getVehicleIdFromExtra(Intent intent) {
        return intent == null ? null : intent.getStringExtra(BUNDLE_KEY_VEHICLE_ID);
    }

    @SuppressWarnings({"MissingPermission"})
    private void registerLocationListener(LocationListener locationListener) {
        // Network and GPS are each requested when enabled, and both feed the same listener; the
        // flag is set before either request.
        if (hasLocationPermissions() && !registeredForLocationUpdates) {
            registeredForLocationUpdates = true;
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        LOCATION_UPDATE_THROTTLE_MS, 0, locationListener);
            }

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        LOCATION_UPDATE_THROTTLE_MS, 0, locationListener);
            }
        }
    }

    private void unregisterLocationListener(LocationListener locationListener) {
        if (registeredForLocationUpdates) {
            registeredForLocationUpdates = false;
            locationManager.removeUpdates(locationListener);
        }
    }

    private boolean hasLocationPermissions() {
        return PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Static so DndManager can record the ringer mode without a running service.
     */
    public static void saveCurrentRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentRingerMode = audioManager.getRingerMode();
        getPreferences(context).edit()
                .putInt(PREF_RINGER_MODE, currentRingerMode)
                .apply();
    }

    private void setDeviceToDndMode(boolean enabled) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Notification policy access is only checked from API 24 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || notificationManager.isNotificationPolicyAccessGranted()) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Silencing saves the mode first, so the restore branch returns to whatever was active
            // just before. E.g. NORMAL is saved and SILENT set, and a later restore sets NORMAL
            // again.
            if (enabled && !setToDndMode) {
                setToDndMode = true;
                saveCurrentRingerMode(this);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else if (!enabled && setToDndMode) {
                setToDndMode = false;
                // If nothing was ever saved the default is SILENT, so the ringer stays silenced.
                int ringerMode = getPreferences(this).getInt(PREF_RINGER_MODE,
                        AudioManager.RINGER_MODE_SILENT);
                audioManager.setRingerMode(ringerMode);
            }
        }
    }

    private void onUserLoaded(User user) {
        if (user == null) {
            onTripEnded(true);
        } else {
            this.user = user;

            // A repeated start after the status is resolved only makes sure location updates are
            // off; no new settings request is made.
            if (!isDndStatusResolved()) {
                registerLocationListener(locationListener);

                // Load the user's DND settings
                StorageHelper.getAllUserStorageCall(user.getId())
                        .enqueue(DataPersistingCallback.wrap(new GetDndSettingsCallback(this)));
            } else {
                unregisterLocationListener(locationListener);
            }
        }
    }

    private void onUserLocation(Location location) {
        // Null fixes and fixes arriving after resolution are ignored, which also stops further
        // vehicle requests.
        if (location != null && !isDndStatusResolved()) {
            io.moj.java.sdk.model.values.Location loc = new io.moj.java.sdk.model.values.Location();

            // Coordinates are narrowed to float for the SDK model, and the timestamp is the
            // current local time rather than the fix's own time.
            loc.setLat((float) location.getLatitude());
            loc.setLng((float) location.getLongitude());
            loc.setTimestamp(TimeUtils.getCurrentLocalTime(this));
            userInVehicleRecognizer.addUserLocation(loc);

            // Each accepted fix triggers a fresh vehicle fetch, limited to the vehicles_to_sync
            // resource count, so vehicle states are re-read with every new location.
            Query query = new Query()
                    .top(getResources().getInteger(R.integer.vehicles_to_sync));

            App.getMojioClient()
                    .rest()
                    .getVehicles(query)
                    .enqueue(DataPersistingCallback.wrap(new VehiclesCallback(this)));
        }
    }

    private void onGetVehiclesSuccess(List<Vehicle> vehicleList) {
        // Late responses are ignored once the service is destroyed or the answer is known, so they
        // cannot change the ringer.
        if (vehicleList != null && !destroyed && !isDndStatusResolved()) {
            userInVehicleRecognizer.addVehicleStates(vehicleList);
            resolveDndStatus();
        }
    }

    private void onGetDndSettings(Map<String, Boolean> dndSettings) {
        // GetDndSettingsCallback always passes a non-null map, an empty one on errors, so
        // recognition can proceed without stored settings.
        if (dndSettings != null && !destroyed && !isDndStatusResolved()) {
            userInVehicleRecognizer.setDndSettings(dndSettings);
            resolveDndStatus();
        }
    }

    /**
     * With neither answer known yet, nothing changes and location updates keep flowing. The
     * not-in-vehicle branch restores the ringer only if this service silenced it.
     */
    private void resolveDndStatus() {
        if (userInVehicleRecognizer.getVehicleUserIsIn() != null) {
            unregisterLocationListener(locationListener);

            // The user is in the vehicle.  Set DND, but keep the service running.
            setDeviceToDndMode(true);
        } else if (userInVehicleRecognizer.isUserConfidentlyNotInVehicle()) {
            unregisterLocationListener(locationListener);
            setDeviceToDndMode(false);
        }
    }

    /**
     * Resolved means the recognizer has either found the user's vehicle or is confident the user
     * is in none.
     */
    private boolean isDndStatusResolved() {
        return userInVehicleRecognizer.getVehicleUserIsIn() != null
                || userInVehicleRecognizer.isUserConfidentlyNotInVehicle();
    }

    /**
     * Every step here is guarded by a flag, so the second call from onDestroy changes nothing the
     * first call already undid.
     */
    private void onTripEnded(boolean stopSelf) {
        setDeviceToDndMode(false);
        unregisterLocationListener(locationListener);

        if (stopSelf) {
            // Add back the activity recognition service
            startService(ActivityRecognitionService.newIntent(this));

            // onDestroy() calls this method again
            stopSelf();
        }
    }

    /**
     * Private preference file shared by the static ringer-mode helpers and the service instance.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Holds the service weakly so a stopped service is not kept alive by the task; it loads the
     * primary user from local data off the main thread.
     */
    private static class UserLoadAsyncTask extends AsyncTask<Void, Void, User> {

        private WeakReference<DndService> parentRef;

        UserLoadAsyncTask(DndService parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        protected User doInBackground(Void... params) {
            DndService parent = parentRef.get();
            if (parent != null) {
                // No primary user ID yields null, which onUserLoaded turns into ending the trip.
                String userId = Preference.PRIMARY_USER.getValue(parent);
                if (userId != null) {
                    return App.getDataManager()
                            .withContext(parent)
                            .query(ContentUri.forEntity(User.class), User.class)
                            .withSelection(Selection.equals("Id"), Preference.PRIMARY_USER.getValue(parent))
                            .get();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(User user) {
            DndService parent = parentRef.get();
            // onPostExecute runs on the main thread, the same thread as onStartCommand, and is
            // skipped once the service is destroyed.
            if (parent != null && !parent.destroyed) {
                parent.onUserLoaded(user);
            }
        }
    }

    private static class GetDndSettingsCallback implements Callback<DataResponse<StorageEntry>> {

        private WeakReference<DndService> parentRef;

        GetDndSettingsCallback(DndService parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<DataResponse<StorageEntry>> call,
                               Response<DataResponse<StorageEntry>> response) {
            // A 404 is treated as no stored settings and still parsed; a null parse result becomes
            // an empty map.
            if (response != null && (response.isSuccessful() || response.code() == 404)) {
                try {
                    DndService parent = parentRef.get();
                    if (parent != null) {
                        Map<String, Boolean> dndSettings = parent.storageHelper.parseDndSettings(response);
                        if (dndSettings == null) {
                            dndSettings = Collections.emptyMap();
                        }

                        parent.onGetDndSettings(dndSettings);
                    }
                } catch (JsonSyntaxException exception) {
                    // Malformed JSON is handled like a network failure.
                    onFailure(call, exception);
                }
            } else {
                onFailure(call, UnexpectedServerErrorException.fromResponse(response));
            }
        }

        @Override
        public void onFailure(Call<DataResponse<StorageEntry>> call, Throwable t) {
            // A failure delivers an empty settings map rather than nothing, so a failed request
            // does not leave the status unresolved for lack of settings.
            DndService parent = parentRef.get();
            if (parent != null) {
                parent.onGetDndSettings(Collections.<String, Boolean>emptyMap());
            }
        }
    }

    /**
     * Unsuccessful or bodiless responses are dropped without a call to the service; the next
     * accepted location fix requests vehicles again.
     */
    private static class VehiclesCallback implements Callback<ListResponse<Vehicle>> {

        private WeakReference<DndService> parentRef;

        VehiclesCallback(DndService parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<ListResponse<Vehicle>> call, Response<ListResponse<Vehicle>> response) {
            if (response != null && response.isSuccessful() && response.body() != null) {
                DndService parent = parentRef.get();
                if (parent != null) {
                    parent.onGetVehiclesSuccess(response.body().getData());
                }
            }
        }

        @Override
        public void onFailure(Call<ListResponse<Vehicle>> call, Throwable t) {
            // Failures are only logged; the status stays unresolved until a later fetch succeeds.
            Log.w(TAG, "Error getting vehicle data");
        }
    }

    private static class GpsLocationListener implements LocationListener {

        private WeakReference<DndService> parentRef;

        GpsLocationListener(DndService parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onLocationChanged(Location location) {
            DndService parent = parentRef.get();
            // Only fixes with reported accuracy below 20 m reach the service; e.g. 15 m passes,
            // but 20 m and 35 m do not.
            if (parent != null && location.getAccuracy() < REQUIRED_GPS_ACCURACY_METERS) {
                parent.onUserLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
