/*
 * Turns a coordinate into one formatted address string off the main thread; subclasses handle the
 * result. The Geocoder is held weakly, so if it has been collected the task returns null. No match
 * or an IOException also gives null.
 */
package io.moj.mobile.android.motion.task;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.util.LocationUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public abstract class ReverseGeocoderAsyncTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = ReverseGeocoderAsyncTask.class.getSimpleName();

	private WeakReference<Geocoder> geocoderRef;
	private LatLng position;

	public ReverseGeocoderAsyncTask(Geocoder geocoder, LatLng position) {
		this.geocoderRef = new WeakReference<>(geocoder);
		this.position = position;
	}

	@Override
	protected String doInBackground(Void... params) {
		Geocoder geocoder = geocoderRef.get();
		return geocoder != null ? getAddress(geocoder, this.position) : null;
	}

	private String getAddress(Geocoder geocoder, LatLng latLng) {
		try {
			// Asks for a single result, so only the first match is formatted.
			List<Address> geoResults = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			if ((geoResults != null) && (geoResults.size() > 0)) {
				final Address geoAddress = geoResults.get(0);

				// Fill out the address
				final io.moj.java.sdk.model.values.Address address = LocationUtils.fillAddress(null, geoAddress);

				return LocationUtils.formatAddress(address);
			}
		} catch (IOException e) {
			// The failure is logged with the coordinates, and the method falls through to return
			// null.
			Log.e(TAG, "Unable to reverse geocode " + latLng.toString(), e);
		}

		return null;
	}
}
