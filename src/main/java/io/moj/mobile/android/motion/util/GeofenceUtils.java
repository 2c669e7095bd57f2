/*
 * Builds and edits geofence models as circular regions measured in meters, and picks geofence
 * entries out of stream settings. Every radius written here sets both value and base value to the
 * same figure, with meters as both units, so no unit conversion takes place.
 */
package io.moj.mobile.android.motion.util;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.model.Geofence;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.stream.Settings;
import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.Location;
import io.moj.java.sdk.model.values.Region;

public class GeofenceUtils {
    public static Geofence fromLocation(Location location, float radius) {
        return fromLocation(location.getLat(), location.getLng(), radius);
    }

    /**
     * Builds a new circular geofence; a radius of 150 gives value 150 and base value 150, both in
     * meters.
     */
    public static Geofence fromLocation(Float lat, Float lng, float radius) {
        Geofence geofence = new Geofence();
        Region region = new Region();
        region.setType(Region.Type.CIRCLE);
        region.setLat(lat);
        region.setLng(lng);
        Distance distance = new Distance();
        distance.setDistanceUnit(DistanceUnit.METERS);
        distance.setValue(radius);
        distance.setBaseDistanceUnit(DistanceUnit.METERS);
        distance.setBaseValue(radius);
        region.setRadius(distance);
        geofence.setRegion(region);

        return geofence;
    }

    /**
     * Returns null when the geofence or its region is null.
     */
    public static Distance getRadius(Geofence geofence) {
        if (geofence != null) {
            Region region = geofence.getRegion();
            if (region != null) {
                return region.getRadius();
            }
        }

        return null;
    }

    public static void setCenter(@NonNull Geofence geofence, @NonNull LatLng latLng) {
        // A missing region is created first and holds only the centre set below.
        if (geofence.getRegion() == null) {
            Region geofence_region = new Region();
            geofence.setRegion(geofence_region);
        }

        // Latitude and longitude are narrowed from double to float, which near latitude 49 keeps
        // steps of about 0.000004 degrees, roughly half a meter.
        geofence.getRegion().setLat((float)latLng.latitude);
        geofence.getRegion().setLng((float)latLng.longitude);
    }

    public static void setRadius(@NonNull Geofence geofence, float radius) {
        // Creates the region and the radius object when absent, then overwrites the unit and both
        // values.
        if (geofence.getRegion() == null) {
            geofence.setRegion(new Region());
        }

        if (geofence.getRegion().getRadius() == null) {
            geofence.getRegion().setRadius(new Distance());
        }

        geofence.getRegion().getRadius().setDistanceUnit(DistanceUnit.METERS);
        geofence.getRegion().getRadius().setValue(radius);
        geofence.getRegion().getRadius().setBaseDistanceUnit(DistanceUnit.METERS);
        geofence.getRegion().getRadius().setBaseValue(radius);
    }

    public static Settings.Geofence getGeofenceSetting(Settings settings) {
        Settings.Geofence[] geofenceArray = settings == null ? null : settings.getGeofences();

        if (geofenceArray == null || geofenceArray.length == 0)
            return null;

        // Gives the last entry of the array; null settings or a null or empty array give null.
        return geofenceArray[geofenceArray.length - 1];
    }

    public static Settings.Geofence getGeofenceSetting(Settings settings, String id) {
        Settings.Geofence[] geofenceArray = settings == null ? null : settings.getGeofences();

        if (geofenceArray == null || geofenceArray.length == 0)
            return null;


        // Returns the first entry whose id equals the given one, or null when none matches.
        for (Settings.Geofence element : geofenceArray) {
            if (element.getId().equals(id)) {
                return element;
            }
        }

        return null;
    }
}
