/*
 * Wraps a Trip and sorts its harsh and idle events into three lists of map coordinates: rapid
 * accelerations, harsh brakings and idlings. The lists are filled once, in the private
 * constructor, which build reaches only for a non-null trip. Events that are null, lack a type,
 * lack a location, or are of other harsh types are skipped.
 */
package io.moj.mobile.android.motion.data.model;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.enums.HarshEventType;
import io.moj.java.sdk.model.values.HarshEvent;
import io.moj.java.sdk.model.values.IdleEvent;
import io.moj.java.sdk.model.values.Location;
import io.moj.mobile.android.motion.util.LocationUtils;

import java.util.ArrayList;
import java.util.List;

public class TripSummary {
    @NonNull private Trip trip;
    @NonNull
    private List<LatLng> rapidAccelerations = new ArrayList<>();
    @NonNull private List<LatLng> harshBrakings = new ArrayList<>();
    @NonNull private List<LatLng> idlings = new ArrayList<>();

    /**
     * Private, so build is the only entry point and trip is never null here.
     */
    private TripSummary(@NonNull Trip trip) {
        this.trip = trip;
        setStates(trip.getHarshEvents(), trip.getIdleEvents());
    }

    /**
     * Returns null for a null trip instead of throwing.
     */
    public static TripSummary build(Trip trip) {
        return trip == null ? null : new TripSummary(trip);
    }

    private void setStates(HarshEvent[] harshEvents, IdleEvent[] idleEvents) {
        if (harshEvents != null) {
            for (HarshEvent event : harshEvents) {
                // Checks each level of the chain before reading the event type, so partial events
                // are ignored rather than throwing.
                if (event != null && event.getHarshEventState() != null && event.getHarshEventState().getEventType() != null) {
                    HarshEventType eventType = event.getHarshEventState().getEventType();
                    Location location = event.getLocation();
                    // Only ACCELERATION and DECELERATION are kept. DECELERATION goes to
                    // harshBrakings, and other types or location-less events add nothing.
                    if ((eventType == HarshEventType.ACCELERATION || eventType == HarshEventType.DECELERATION) && location != null) {
                        if (eventType == HarshEventType.ACCELERATION) {
                            rapidAccelerations.add(LocationUtils.toLatLng(location));
                        } else {
                            harshBrakings.add(LocationUtils.toLatLng(location));
                        }
                    }
                }
            }
        }

        if (idleEvents != null) {
            for (IdleEvent event : idleEvents) {
                // Idle events need only a location and have no type filter.
                if (event != null && event.getLocation() != null) {
                    idlings.add(LocationUtils.toLatLng(event.getLocation()));
                }
            }
        }
    }

    public Trip getTrip() {
        return trip;
    }

    /**
     * Returns the internal mutable list itself, so a caller's changes show up in this summary.
     */
    public List<LatLng> getRapidAccelerations() {
        return rapidAccelerations;
    }

    public List<LatLng> getHarshBrakings() {
        return harshBrakings;
    }

    public List<LatLng> getIdlings() {
        return idlings;
    }
}
