// Stand-in for the legacy Places API of Google Play services (not served here): only the members this app calls.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Answers from the platform's Geocoder (blocking, so call it off the main thread). A place id is
 * the place's "latitude,longitude"; results inside the bounds come first.
 */
class GeocoderGeoDataApi implements GeoDataApi {
    private static final int MAX_RESULTS = 5;
    private static final int TIMEOUT_SECONDS = 10;
    private final Map<String, FoundPlace> predicted = new ConcurrentHashMap<>();

    @Override
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                   LatLngBounds bounds, Object filter) {
        List<AutocompletePrediction> inside = new ArrayList<>();
        List<AutocompletePrediction> outside = new ArrayList<>();
        Status status = Status.RESULT_SUCCESS;
        try {
            List<Address> addresses = findByName(client.getContext(), query);
            for (Address address : addresses == null ? new ArrayList<Address>() : addresses) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    FoundPlace place = new FoundPlace(address, new LatLng(address.getLatitude(), address.getLongitude()));
                    predicted.put(place.id, place);
                    (bounds == null || bounds.contains(place.latLng) ? inside : outside).add(place.toPrediction());
                }
            }
        } catch (IOException | RuntimeException e) {
            status = new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage());
        }
        inside.addAll(outside);
        // The lookup has already run on the calling thread by this point, so the returned result
        // is complete; the Play services call instead returns at once and fetches predictions in
        // the background.
        return new DonePendingResult<>(new AutocompletePredictionBuffer(status, inside));
    }

    @Override
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> places = new ArrayList<>();
        Status status = Status.RESULT_SUCCESS;
        try {
            for (String placeId : placeIds) {
                if (placeId != null && predicted.containsKey(placeId)) {
                    places.add(predicted.get(placeId));
                    continue;
                }
                String[] parts = placeId == null ? new String[0] : placeId.split(",");
                if (parts.length == 2) {
                    LatLng latLng = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                    List<Address> addresses = new Geocoder(client.getContext()).getFromLocation(latLng.latitude, latLng.longitude, 1);
                    places.add(new FoundPlace(addresses == null || addresses.isEmpty() ? null : addresses.get(0), latLng));
                }
            }
        } catch (IOException | RuntimeException e) {
            status = new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage());
        }
        return new DonePendingResult<>(new PlaceBuffer(status, places));
    }

    /**
     * From Android 13 on, the listener form is the one the platform (and Robolectric) answers
     * without waiting on a location service.
     */
    private static List<Address> findByName(Context context, String query) throws IOException {
        Geocoder geocoder = new Geocoder(context);
        if (Build.VERSION.SDK_INT < 33) {
            return geocoder.getFromLocationName(query, MAX_RESULTS);
        }
        final List<Address> found = new ArrayList<>();
        final String[] error = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                found.addAll(addresses);
                done.countDown();
            }

            @Override
            public void onError(String message) {
                error[0] = message == null ? "geocoder error" : message;
                done.countDown();
            }
        });
        try {
            if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IOException("geocoder timed out");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (error[0] != null) {
            throw new IOException(error[0]);
        }
        return found;
    }

    private static final class FoundPlace implements Place {
        private final String id;
        private final String name;
        private final String locality;
        private final String address;
        private final LatLng latLng;

        FoundPlace(Address found, LatLng latLng) {
            this.latLng = latLng;
            // %f keeps six decimals, so 12.3456789 and 45.6789012 give the id
            // "12.345679,45.678901"; Play services ids are opaque strings, not coordinates.
            this.id = String.format(Locale.US, "%f,%f", latLng.latitude, latLng.longitude);
            List<String> lines = new ArrayList<>();
            for (int i = 0; found != null && i <= found.getMaxAddressLineIndex(); i++) {
                lines.add(found.getAddressLine(i));
            }
            String first = found == null ? null : found.getFeatureName();
            this.address = lines.isEmpty() ? (first == null ? "" : first) : TextUtils.join(", ", lines);
            this.name = first != null ? first : (lines.isEmpty() ? "" : lines.get(0));
            this.locality = found == null || found.getLocality() == null ? "" : found.getLocality();
        }

        AutocompletePrediction toPrediction() {
            return new AutocompletePrediction() {
                @Override
                public String getPlaceId() {
                    return id;
                }

                // matchStyle is ignored and plain text comes back, whereas Play services applies
                // the style to the parts that match the query; the same holds for the primary and
                // secondary text.
                @Override
                public CharSequence getFullText(CharacterStyle matchStyle) {
                    return address;
                }

                @Override
                public CharSequence getPrimaryText(CharacterStyle matchStyle) {
                    return name;
                }

                @Override
                public CharSequence getSecondaryText(CharacterStyle matchStyle) {
                    return locality;
                }

                @Override
                public AutocompletePrediction freeze() {
                    return this;
                }

                @Override
                public boolean isDataValid() {
                    return true;
                }
            };
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public Place freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }
}
