/*
 * Answers geocoding calls from the shared PLACES list that tests fill through place(), never from
 * a network. Reverse lookups keep places within NEAR_DEGREES of the point, sorted nearest first;
 * name lookups match text against each place's name and first address line. While offline is set,
 * every lookup throws IOException through check(). The listener variants run the same lookups and
 * turn that exception into onError. PLACES and offline are static, so they are shared by every
 * Geocoder and every test until a test clears or resets them.
 */
package io.moj.mobile.android.motion.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's geocoding service (a device part): answers from the places a test puts in, as the
 * service would from its map data; while offline it fails as the service does without a network.
 */
@Implements(Geocoder.class)
public class ShadowHostGeocoder {

    /**
     * The radius is a straight distance in degrees, with latitude and longitude weighed alike: a
     * place at (43.65, -79.38) is within it from (43.655, -79.38), at 0.005, but not from (43.67,
     * -79.38), at 0.02.
     */
    private static final double NEAR_DEGREES = 0.01;
    /**
     * A copy-on-write list, so tests can add places while lookups run on other threads, and each
     * loop reads a fixed snapshot.
     */
    public static final List<Address> PLACES = new CopyOnWriteArrayList<>();
    public static volatile boolean offline;

    /** Puts a place into the service's map data. */
    public static Address place(String name, String street, String city, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setFeatureName(name);
        address.setAddressLine(0, street + ", " + city);
        address.setThoroughfare(street);
        address.setLocality(city);
        address.setCountryCode("CA");
        address.setLatitude(lat);
        address.setLongitude(lng);
        PLACES.add(address);
        return address;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The places close to the point, nearest first. */
    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
        // The offline check runs before any searching, so an offline lookup fails even when places
        // match.
        check();
        List<Address> found = new ArrayList<>();
        for (Address place : PLACES) {
            // The comparison is strict, so a place at exactly NEAR_DEGREES is left out.
            if (Math.hypot(place.getLatitude() - lat, place.getLongitude() - lng) < NEAR_DEGREES) {
                found.add(place);
            }
        }
        found.sort((a, b) -> Double.compare(Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng),
                Math.hypot(b.getLatitude() - lat, b.getLongitude() - lng)));
        // The result is a view of found, cut to max entries: with three places found and max 1,
        // only the nearest is returned.
        return found.subList(0, Math.min(max, found.size()));
    }

    @Implementation
    protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener listener) {
        try {
            listener.onGeocode(getFromLocation(lat, lng, max));
        } catch (IOException e) {
            listener.onError(e.getMessage());
        }
    }

    /** The places whose name or address holds the text. */
    @Implementation
    protected List<Address> getFromLocationName(String name, int max) throws IOException {
        check();
        List<Address> found = new ArrayList<>();
        String text = name.trim().toLowerCase(Locale.US);
        for (Address place : PLACES) {
            // A blank or all-space query never matches. Once max places are found, the loop keeps
            // running but adds no more, so the earliest-added places win.
            if (found.size() < max && !text.isEmpty() && (place.getFeatureName() + " " + place.getAddressLine(0))
                    .toLowerCase(Locale.US).contains(text)) {
                found.add(place);
            }
        }
        return found;
    }

    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
        try {
            listener.onGeocode(getFromLocationName(name, max));
        } catch (IOException e) {
            listener.onError(e.getMessage());
        }
    }

    private static void check() throws IOException {
        if (offline) {
            throw new IOException("Service not available");
        }
    }
}
