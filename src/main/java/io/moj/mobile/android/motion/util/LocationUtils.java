/*
 * Converts between the SDK's location, address and geofence models and Google Maps LatLng values,
 * formats addresses for display, and tests GPS lock, coordinate validity and distance. fillAddress
 * copies an Android geocoder Address into the SDK Address that formatAddress later trims, and
 * isWithinRadius relies on isValid and distanceBetween.
 */
package io.moj.mobile.android.motion.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Geofence;
import io.moj.java.sdk.model.enums.GPSStatus;
import io.moj.java.sdk.model.values.Address;
import io.moj.java.sdk.model.values.Location;

import java.util.List;
import java.util.Locale;

public final class LocationUtils {

    private static final String TAG = LocationUtils.class.getSimpleName();

    private LocationUtils() {

    }

    /**
     * Fills the given address, or a new one when it is null, field by field from the geocoder
     * result; a null geocoder result returns the address untouched.
     */
    public static Address fillAddress(@Nullable Address mojioAddress, @Nullable android.location.Address geoAddress) {
        if (mojioAddress == null) {
            mojioAddress = new Address();
        }

        if (geoAddress != null) {

            mojioAddress.setHouseNumber(geoAddress.getSubThoroughfare());
            mojioAddress.setRoad(geoAddress.getThoroughfare());
            mojioAddress.setState(geoAddress.getAdminArea());
            mojioAddress.setCity(geoAddress.getLocality());
            mojioAddress.setCountry(geoAddress.getCountryName());
            mojioAddress.setCountryCode(geoAddress.getCountryCode());
            mojioAddress.setPostCode(geoAddress.getPostalCode());

            if (geoAddress.getMaxAddressLineIndex() > 0) {
                StringBuilder formattedAddress = new StringBuilder(geoAddress.getAddressLine(0));
                for (int i = 1; i <= geoAddress.getMaxAddressLineIndex(); i++) {
                    formattedAddress.append(", ").append(geoAddress.getAddressLine(i));
                }
                mojioAddress.setFormattedAddress(formattedAddress.toString());
            }
            else {
                // Otherwise lines are read from index 0 until the first null, which also covers a
                // single line; any exception is logged and leaves the formatted address as it was.
                try {
                    String line = geoAddress.getAddressLine(0);
                    if (line != null) {
                        StringBuilder formattedAddress = new StringBuilder(line);
                        int i = 1;
                        String nextLine = geoAddress.getAddressLine(i);
                        while (nextLine != null) {
                            formattedAddress.append(", ").append(nextLine);
                            i++;
                            nextLine = geoAddress.getAddressLine(i);
                        }
                        mojioAddress.setFormattedAddress(formattedAddress.toString());
                    }
                }
                catch (Exception ex) {
                    Log.e(TAG, "Exception thrown in LocationUtils.fillAddress()", ex);
                }
            }
        }

        return mojioAddress;
    }

    public static String formatAddress(Location location) {
        if (location != null && location.getAddress() != null) {
            Address address = location.getAddress();
            return formatAddress(address);
        }
        return null;
    }

    /**
     * Returns null when the address or its formatted text is null.
     */
    public static String formatAddress(Address address) {
        if (address != null && address.getFormattedAddress() != null) {
            String formattedAddress = address.getFormattedAddress();

            String countryCode = address.getCountryCode();
            // For Canadian and US addresses with a postcode, the text is cut before the postcode's
            // first occurrence: "12 Main St, Vancouver, BC V6B 1A1, Canada" with postcode "V6B
            // 1A1" becomes "12 Main St, Vancouver, BC " with its trailing space; a postcode not
            // found leaves the text whole.
            if (countryCode != null
                    && (countryCode.equals(Locale.CANADA.getCountry()) || countryCode.equals(Locale.US.getCountry()))
                    && !TextUtils.isEmpty(address.getPostCode())) {
                int index = formattedAddress.indexOf(address.getPostCode());
                if (index > -1) {
                    formattedAddress = formattedAddress.substring(0, index);
                }
            }
            return formattedAddress;
        }

        return null;
    }

    public static LatLng toLatLng(Location location) {
        if (location == null || location.getLat() == null || location.getLng() == null) {
            return null;
        }

        return new LatLng(location.getLat(), location.getLng());
    }

    public static LatLng toLatLng(Geofence geofence) {
        if (geofence == null || geofence.getRegion() == null || geofence.getRegion().getLat() == null || geofence.getRegion().getLng() == null) {
            return null;
        }

        return new LatLng(geofence.getRegion().getLat(), geofence.getRegion().getLng());
    }

    // Check if the GPS status is LOCKED
    public static boolean isGPSLocked(@NonNull Location location) {

        List<GPSStatus> locationList = location.getStatus();

        boolean ret = false;
        if (locationList != null) {
            // Returns true if any status in the list is LOCKED; the break only leaves the switch,
            // so the loop keeps going, and a null list gives false.
            for (GPSStatus status : locationList) {
                switch (status) {
                    case LOCKED:
                        ret = true;
                        break;
                    default:
                        break;
                }
            }
        }
        return ret;
    }

    // Sanity check a Location's data.
    public static boolean isValid(Location location) {
        boolean isValid = false;

        // Needs both coordinates present and non-zero, so a point exactly on the equator or prime
        // meridian counts as invalid.
        if (location != null && location.getLat() != null && location.getLng() != null && location.getLat() != 0 && location.getLng() != 0) {
            isValid = true;
        }

        return isValid;
    }

    public static boolean isValid(LatLng latlng) {
        boolean isValid = false;

        if (latlng != null && latlng.longitude != 0 && latlng.latitude != 0) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * True when both locations pass isValid and their spherical distance is at most meters, the
     * bound being inclusive; an invalid location gives false.
     */
    public static boolean isWithinRadius(Location location1, Location location2, float meters) {
        boolean isInside = false;
        if (isValid(location1) && isValid(location2)) {
            double lat1 = location1.getLat();
            double lng1 = location1.getLng();

            double lat2 = location2.getLat();
            double lng2 = location2.getLng();

            float distanceInMeters = (float) distanceBetween(lat1, lng1, lat2, lng2);
            if (distanceInMeters <= meters) {
                isInside = true;
            }
        }
        return isInside;
    }

    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        // Great-circle distance in meters from the Maps utility library.
        return SphericalUtil.computeDistanceBetween(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
    }

    /**
     * Extends latitudeWidth and longitudeWidth degrees on each side of the point, so the box is
     * twice each width: (49, -123) with widths 1 and 2 gives latitudes 48 to 50 and longitudes
     * -125 to -121. A null point gives null.
     */
    public static LatLngBounds buildBoundsAroundPoint(LatLng ll, double latitudeWidth, double longitudeWidth) {
        if (ll == null)
            return null;

        latitudeWidth = Math.abs(latitudeWidth);
        longitudeWidth = Math.abs(longitudeWidth);

        // Negative widths are made positive, and widths above 90 or 180 are reduced modulo that
        // limit, so 100 becomes 10.
        if (latitudeWidth > 90)
            latitudeWidth = latitudeWidth % 90;
        if (longitudeWidth > 180)
            longitudeWidth = longitudeWidth % 180;

        double maxLat, maxLon, minLat, minLon;

        // remember: latitude -90 degrees is straight south, and +90 is straight north

        maxLat = ll.latitude + latitudeWidth;
        // Latitude is clamped at the poles rather than wrapped.
        if (maxLat > 90)
            maxLat = 90;
        minLat = ll.latitude - latitudeWidth;
        if (minLat < -90)
            minLat = -90;

        minLon = ll.longitude - longitudeWidth;
        // Longitude wraps past the antimeridian: centre 170 with width 20 gives minLon 150 and
        // maxLon 190, stored as -170.
        if (minLon < -180)
            minLon += 360;
        maxLon = ll.longitude + longitudeWidth;
        if (maxLon > 180)
            maxLon -= 360;

        // The north-west and south-east corners are added, and the builder forms the box from
        // them.
        return LatLngBounds.builder()
                .include(new LatLng(maxLat, minLon))
                .include(new LatLng(minLat, maxLon))
                .build();
    }
}
