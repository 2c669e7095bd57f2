/*
 * Wraps one GoogleApiClient built with the activity recognition, location and places APIs, and
 * acts as that client's connection and failure callback. Callers register listeners and then call
 * connect. When the client connects, onConnected passes it to each non-null listener in
 * registration order. A suspended connection is reconnected at once, while a failed one is only
 * logged. getLastUserLocation and getLastUserLatLng read the fused last-known location, but only
 * while the client is connected, location is on and a location permission is held.
 */
package io.moj.mobile.android.motion.helper;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.util.DeviceUtils;
import io.moj.mobile.android.motion.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

@MainThread
public class GoogleApiClientHelper implements ResultCallback<Status>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GoogleApiClientHelper.class.getSimpleName();

    private Context context;
    private GoogleApiClient googleApiClient;
    /**
     * Listeners stay here until removed. A listener added twice is notified twice, and each remove
     * call drops only one entry.
     */
    private final List<OnGoogleApiClientConnectedListener> onConnectedListeners = new ArrayList<>();

    public GoogleApiClientHelper(Context context) {
        this.context = context;

        if (googleApiClient == null) {
            // Create an instance of GoogleAPIClient.
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                    .addApi(ActivityRecognition.API)
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this);

            googleApiClient = builder.build();
        }
    }

    public void addOnConnectedListener(OnGoogleApiClientConnectedListener onConnectedListener) {
        onConnectedListeners.add(onConnectedListener);
    }

    public void removeOnConnectedListener(OnGoogleApiClientConnectedListener onConnectedListener) {
        onConnectedListeners.remove(onConnectedListener);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.v(TAG, "onConnected(" + bundle + ")");
        // The loop walks the live ArrayList, so a listener that adds or removes listeners from
        // inside its callback makes the iterator throw ConcurrentModificationException.
        for (OnGoogleApiClientConnectedListener listener : onConnectedListeners) {
            if (listener != null) {
                listener.onGoogleApiClientConnected(googleApiClient);
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(TAG, "onConnectionFailed(" + connectionResult + ")");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "onConnectionSuspended(" + i + ")");
        // Reconnects straight after a suspension, so listeners are notified through onConnected
        // again once the client is back.
        googleApiClient.connect();
    }

    @Override
    public void onResult(@NonNull Status status) {
        // Serves as the ResultCallback for Status results and only logs them.
        Log.v(TAG, "onResult(" + status + ")");
    }

    @SuppressWarnings({"MissingPermission"})
    public void connect() {
        // Skips the call when the client is already connected or still connecting, so calling
        // connect repeatedly does not restart a connection in progress.
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    public GoogleApiClient getGoogleApiClient() { return this.googleApiClient; }


    public LatLng getLastUserLatLng() {
        // Stays null whenever getLastUserLocation returns null; otherwise only latitude and
        // longitude are copied.
        LatLng latlng = null;
        Location location = getLastUserLocation();
        if (location != null) {
            latlng = new LatLng(location.getLatitude(), location.getLongitude());
        }
        return latlng;
    }

    public Location getLastUserLocation() {
        // All three checks must pass before the fused provider is asked. Either fine or coarse
        // permission is enough, and the provider can still return null when it has no last fix.
        return googleApiClient.isConnected() && DeviceUtils.isLocationEnabled(context) && (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) || PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
                ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
                : null;
    }

    public interface OnGoogleApiClientConnectedListener {
        void onGoogleApiClientConnected(GoogleApiClient connectedGoogleApiClient);
    }
}
