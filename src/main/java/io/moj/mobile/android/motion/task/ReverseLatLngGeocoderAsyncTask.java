/*
 * Looks up Place details for a place id with the Places API on a background thread; subclasses
 * handle the result. It waits up to 5000 ms. A successful status gives a list of frozen Place
 * objects, and any other status releases the buffer and returns null.
 */
package io.moj.mobile.android.motion.task;

import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;

import io.moj.mobile.android.motion.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class ReverseLatLngGeocoderAsyncTask extends AsyncTask<Void, Void, List<Place>> {
	private String placeId;
	private GoogleApiClient googleApiClient;

	public ReverseLatLngGeocoderAsyncTask(String placeId) {
		this.placeId = placeId;
		this.googleApiClient = App.getGoogleApiClientHelper().getGoogleApiClient();
	}

	@Override
	protected List<Place> doInBackground(Void... params) {
		ArrayList<Place> places = null;
		PendingResult<PlaceBuffer> pendingPlaceBuffer = Places.GeoDataApi.getPlaceById(googleApiClient, placeId);
		PlaceBuffer placeBuffer = pendingPlaceBuffer.await(5000, TimeUnit.MILLISECONDS);
		com.google.android.gms.common.api.Status status = placeBuffer.getStatus();
		if (!status.isSuccess()) {
			placeBuffer.release();
		} else {
			// freezeAndClose copies each Place out of the buffer and closes it, so the list
			// remains usable afterwards.
			places = DataBufferUtils.freezeAndClose(placeBuffer);
		}

		return places;
	}
}
