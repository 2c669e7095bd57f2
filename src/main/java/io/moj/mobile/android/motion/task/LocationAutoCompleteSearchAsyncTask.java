/*
 * Fetches Places autocomplete predictions for a typed address on the AsyncTask background thread,
 * using a bounds box built around center. It blocks for up to 2000 ms waiting for the result. On
 * success the predictions are copied into a list that outlives the buffer; a non-success status
 * releases the buffer and returns null, so whoever consumes the result must handle null.
 */
package io.moj.mobile.android.motion.task;

import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.util.LocationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationAutoCompleteSearchAsyncTask extends AsyncTask<Void, Void, List<AutocompletePrediction>> {
	private String address;
	private LatLng center;
	private GoogleApiClient googleApiClient;

	public LocationAutoCompleteSearchAsyncTask(String address, LatLng center) {
		this.address = address;
		this.center = center;
		this.googleApiClient = App.getGoogleApiClientHelper().getGoogleApiClient();
	}

	@Override
	protected List<AutocompletePrediction> doInBackground(Void... params) {
		ArrayList<AutocompletePrediction> prediction = null;
		// Both extents passed to buildBoundsAroundPoint are 5.0; the box is given to the Places
		// request as its bounds.
		LatLngBounds bounds = LocationUtils.buildBoundsAroundPoint(this.center, 5.0, 5.0);
		// A null filter means predictions are not restricted by place type.
		PendingResult<AutocompletePredictionBuffer> results = Places.GeoDataApi.getAutocompletePredictions(googleApiClient, address, bounds, null);
		AutocompletePredictionBuffer autocompletePredictions = results.await(2000, TimeUnit.MILLISECONDS);
		com.google.android.gms.common.api.Status status = autocompletePredictions.getStatus();
		if (!status.isSuccess())
			autocompletePredictions.release();
		else
			prediction = DataBufferUtils.freezeAndClose(autocompletePredictions);

		return prediction;
	}
}
