package io.moj.mobile.android.motion.util;

import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.Odometer;
import io.moj.mobile.android.motion.data.UnitConversionManager;

public final class TripUtils {
    /**
     * Together these constants give 1000 * 60 * 60 = 3,600,000 ms per hour.
     */
    private static final int MILLI_PER_SEC = 1000;
    private static final int SEC_PER_MIN = 60;
    private static final int MIN_PER_HOUR = 60;

    private TripUtils() {
        // Static methods only
    }

    /**
     * Returns the trip distance, or the difference between two odometers (end - start) when the
     * distance is missing. Defaults to 0.0f
     */
    public static float getDistance(Trip trip, UnitConversionManager unitConversionManager) {
        // Stays 0 when neither the trip distance nor both odometers carry a value and a unit.
        float distanceMiles = 0.0f;

        Distance tripDistance = trip.getDistance();
        if (tripDistance != null && tripDistance.getBaseValue() != null && tripDistance.getBaseDistanceUnit() != null) {
            distanceMiles = unitConversionManager.convert(tripDistance);
        } else if (trip.getEndOdometer() != null && trip.getStartOdometer() != null) {
            Odometer end = trip.getEndOdometer();
            Odometer start = trip.getStartOdometer();
            if (start.getBaseValue() != null
                    && start.getBaseDistanceUnit() != null
                    && end.getBaseValue() != null
                    && end.getBaseDistanceUnit() != null) {
                // Each reading is converted on its own and then subtracted; e.g. 1250 minus 1200
                // gives 50.
                distanceMiles = unitConversionManager.convert(end) - unitConversionManager.convert(start);
            }
        }

        return distanceMiles;
    }

    /**
     * Calculates Trip's average speed dividing total distance by duration.
     * Defaults to 0.0f
     */
    public static float getAverageSpeed(Trip trip, UnitConversionManager unitConversionManager) {
        float tripAverageSpeed = 0.0f;

        float miles = TripUtils.getDistance(trip, unitConversionManager);
        // A zero distance returns 0 without reading the duration.
        if (miles != 0.0f) {
            Long milliseconds = trip.getDuration();
            if (milliseconds != null) {
                // e.g. 1,800,000 ms is 0.5 h, so a 30-mile trip averages 60.
                float hours = milliseconds / (float) (MILLI_PER_SEC * SEC_PER_MIN * MIN_PER_HOUR);
                tripAverageSpeed = miles / hours;
            }
        }

        return tripAverageSpeed;
    }

    /**
     * Returns true when the trip is not defined on the backend as completed
     */
    public static boolean isTripInProgress(Trip trip) {
        // A null trip is never reported as in progress.
        return trip != null && !SanityUtils.isTrue(trip.getCompleted());
    }
}
