/*
 * Formats parking lot data for display: a map label built from the lot's name and known amenities,
 * the distance from the user in the app's distance unit, prices with a currency symbol, and how
 * long the parking lasts as day, hour and minute text. The price and duration helpers are layered.
 * The ParkingPop overloads read and check the lot's fields, then delegate to overloads that take
 * plain values, which feed a shared formatter. getSafeStartTime moves a requested parking start
 * time forward so it is no earlier than the current time plus a configured shift.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.math.UnitConverter;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.parking.BillingTransaction;
import io.moj.mobile.android.motion.data.model.parking.ParkingAmenity;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation;
import io.moj.mobile.android.motion.data.model.parking.ParkingTransaction;

import java.util.Currency;
import java.util.Locale;

import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class ParkingUtils {

    /**
     * Returns null when the lot or its name is missing. Otherwise it returns the name alone when
     * no amenity key is recognized, or the name and the amenity list joined with
     * parking_map_details_format.
     */
    public static String getMapDetailString(Context context, ParkingPop parking) {
        String ret = null;
        if (parking == null || parking.getName() == null) {
            // do nothing
        } else {
            String amenitiesString = getAmenitiesContentString(context, parking);
            if (amenitiesString == null) {
                ret = parking.getName();
            } else {
                ret = context.getString(R.string.parking_map_details_format, parking.getName(), amenitiesString);
            }
        }
        return ret;
    }

    public static String getParkingDistanceString(Context context, ParkingPop parking, LatLng userLocation) {
        String retValue;
        if (parking == null || parking.getGeolocation() == null || parking.getGeolocation().getLatitude() == null
                || parking.getGeolocation().getLongitude() == null || userLocation == null) {
            retValue = null;
        } else {
            // The distance is treated as meters: it is converted from DistanceUnit.METERS into the
            // user's unit, then passed to roundForSignificance with 1 before it is formatted with
            // that unit's label.
            double distanceBetween = LocationUtils.distanceBetween(parking.getGeolocation().getLatitude(), parking.getGeolocation().getLongitude(), userLocation.latitude, userLocation.longitude);
            final UnitConverter converter = DistanceUnit.METERS.convertTo(App.getUnitConversionManager().getDistanceUnit());
            float convertedDistance = converter.convert((float) distanceBetween);
            String distanceValue = ContentUtils.roundForSignificance(convertedDistance, 1);
            String distanceUnits = context.getString(ContentUtils.getLabel(App.getUnitConversionManager().getDistanceUnit()));
            retValue = context.getString(R.string.parking_distance_format, distanceValue, distanceUnits);
        }
        return retValue;
    }

    /**
     * Keeps two decimals, formatted for the default locale: an expected amount of 3.5 becomes
     * "3.50", or "3,50" in a locale that uses a decimal comma. Returns null when the lot, its
     * availability details, its currency or its amount is missing.
     */
    public static String getFullParkingPriceString(final Context context, final ParkingPop parkingLot) {
        String retValue;
        if (parkingLot == null || parkingLot.getAvailabilityDetails() == null
                || parkingLot.getAvailabilityDetails().getExpectedCurrency() == null
                || parkingLot.getAvailabilityDetails().getExpectedAmount() == null) {
            retValue = null;
        } else {
            final String amount = String.format(Locale.getDefault(), "%.2f", parkingLot.getAvailabilityDetails().getExpectedAmount());
            retValue = getParkingPriceString(
                    context,
                    amount,
                    parkingLot.getAvailabilityDetails().getExpectedCurrency());
        }
        return retValue;
    }

    /**
     * Rounds the amount to a whole number with Math.round, where halves round up: 3.5 becomes 4
     * and 2.49 becomes 2. Null inputs are handled the same way as in getFullParkingPriceString.
     */
    public static String getParkingPriceString(final Context context, final ParkingPop parkingLot) {
        String retValue;
        if (parkingLot == null || parkingLot.getAvailabilityDetails() == null
                || parkingLot.getAvailabilityDetails().getExpectedCurrency() == null
                || parkingLot.getAvailabilityDetails().getExpectedAmount() == null) {
            retValue = null;
        } else {
            final long amount = Math.round(parkingLot.getAvailabilityDetails().getExpectedAmount().doubleValue());
            retValue = getParkingPriceString(
                    context,
                    amount,
                    parkingLot.getAvailabilityDetails().getExpectedCurrency());
        }
        return retValue;
    }

    public static String getFullParkingPriceString(final Context context, final double price, final String currencyCode) {
        final String amount = String.format(Locale.getDefault(), "%.2f", price);
        return getParkingPriceString(context, amount, currencyCode);
    }

    public static String getParkingPriceString(final Context context, final long price, final String currencyCode) {
        return getParkingPriceString(context, String.valueOf(price), currencyCode);
    }

    /**
     * Every price overload ends here. Currency.getInstance needs a valid ISO 4217 code and throws
     * IllegalArgumentException for any other code. The symbol comes from the default locale, so
     * the same currency code can show a different symbol in different locales.
     */
    private static String getParkingPriceString(final Context context, final String price, final String currencyCode) {
        final Currency currency = Currency.getInstance(currencyCode);
        return context.getString(R.string.parking_price_format, currency == null ? null : currency.getSymbol(Locale.getDefault()), price);
    }

    /**
     * Each key maps through ParkingAmenity.fromKey. With several, unknown keys are skipped,
     * and the rest are folded pairwise: [a, b,
     * c] gives fmt(fmt(A, B), C). If every key is unknown, the result is null.
     */
    private static String getAmenitiesContentString(Context context, ParkingPop parking) {
        String retValue;
        if (parking == null || parking.getAmenities() == null || parking.getAmenities().length == 0) {
            retValue = null;
        } else {
            final String[] amenities = parking.getAmenities();

            // With a single key, an unknown key gives null, and getMapDetailString then shows the
            // name alone.
            if (amenities.length == 1) {
                final ParkingAmenity parkingAmenity = ParkingAmenity.fromKey(amenities[0]);
                retValue = parkingAmenity == null ? null : context.getString(parkingAmenity.getStringResId());
            } else {
                // The first key starts the result, or leaves it null if it is unknown. In that
                // case the first known key after it takes its place, so [unknown, b, c] gives
                // fmt(B, C).
                final ParkingAmenity parkingAmenity1 = ParkingAmenity.fromKey(amenities[0]);
                retValue = parkingAmenity1 == null ? null : context.getString(parkingAmenity1.getStringResId());
                for (int index = 1; index < amenities.length; index++) {
                    final ParkingAmenity parkingAmenityN = ParkingAmenity.fromKey(amenities[index]);
                    final String string = parkingAmenityN == null ? null : context.getString(parkingAmenityN.getStringResId());

                    if (string != null) {
                        if (retValue == null) {
                            retValue = string;
                        } else {
                            retValue = context.getString(R.string.parking_map_amenities_list_format, retValue, string);
                        }
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Expects the lot, its availability details and both converted timestamps to be non-null,
     * because they are dereferenced and unboxed directly.
     */
    public static String getParkingDurationString(final Context context, final ParkingPop parking) {
        final Long startTimeMillis = io.moj.java.sdk.utils.TimeUtils.convertTimestampToMillis(parking.getAvailabilityDetails().getStartTime());
        final Long endTimeMillis = io.moj.java.sdk.utils.TimeUtils.convertTimestampToMillis(parking.getAvailabilityDetails().getEndTime());

        return getParkingDurationString(context, startTimeMillis.longValue(), endTimeMillis.longValue());
    }

    public static String getParkingDurationString(final Context context, final long startTimeMillis, final long endTimeMillis) {
        final Duration duration = new Duration(endTimeMillis - startTimeMillis);

        // Normalizing to the day-time period type splits the span into days, hours and minutes
        // plus smaller fields, with no months or years. For example, 26 h 30 min becomes 1 day, 2
        // hours, 30 minutes. Seconds and milliseconds are then ignored.
        final Period period = duration.toPeriod().normalizedStandard(PeriodType.dayTime());

        final int totalDays = period.getDays();
        final int partialHours = period.getHours();
        final int partialMins = period.getMinutes();

        return getParkingDurationString(context, totalDays, partialHours, partialMins);
    }

    /**
     * Shows at most two units: days with hours, days alone, hours with minutes, hours alone, or
     * minutes alone. Once days is above 0, minutes are never shown. When days and hours are both
     * 0, minutes are shown even if they are 0. Each unit is format_two applied to its number and
     * plural label, and two units are joined with format_two again. Example: 1 day 2 hours 30
     * minutes gives format_two(format_two("1", days), format_two("2", hours)), and 45 seconds
     * gives format_two("0", minutes).
     */
    public static String getParkingDurationString(final Context context,
                                                  final int totalDays, final int partialHours, final int partialMins) {
        String retVal;
        final Resources resources = context.getResources();

        if (totalDays > 0) {
            if (partialHours > 0) {
                retVal = context.getString(R.string.parking_time_format_duration_format_two,
                        context.getString(R.string.parking_time_format_duration_format_two, String.valueOf(totalDays), resources.getQuantityString(R.plurals.days, totalDays)),
                        context.getString(R.string.parking_time_format_duration_format_two, String.valueOf(partialHours), resources.getQuantityString(R.plurals.hours, partialHours)));
            } else {
                retVal = context.getString(R.string.parking_time_format_duration_format_two,
                        String.valueOf(totalDays), resources.getQuantityString(R.plurals.days, totalDays));
            }
        } else {
            if (partialHours > 0) {
                if (partialMins > 0) {
                    retVal = context.getString(R.string.parking_time_format_duration_format_two,
                            context.getString(R.string.parking_time_format_duration_format_two, String.valueOf(partialHours), resources.getQuantityString(R.plurals.hours, partialHours)),
                            context.getString(R.string.parking_time_format_duration_format_two, String.valueOf(partialMins), resources.getQuantityString(R.plurals.minutes, partialMins)));
                } else {
                    retVal = context.getString(R.string.parking_time_format_duration_format_two,
                            String.valueOf(partialHours), resources.getQuantityString(R.plurals.hours, partialHours));
                }
            } else {
                retVal = context.getString(R.string.parking_time_format_duration_format_two,
                        String.valueOf(partialMins), resources.getQuantityString(R.plurals.minutes, partialMins));
            }
        }
        return retVal;
    }

    /**
     * A null reservation gives null instead of throwing; otherwise the provider transaction is
     * returned.
     */
    public static ParkingTransaction getParkingTransaction(final ParkingReservation parkingReservation) {
        return parkingReservation == null ? null : parkingReservation.getProviderTransaction();
    }

    public static BillingTransaction getBillingTransaction(final ParkingReservation parkingReservation) {
        return parkingReservation == null ? null : parkingReservation.getBillingTransaction();
    }

    /**
     * The parking start time must be at least the current time plus a configured shift,
     * rounded down to the minute.
     */
    public static long getSafeStartTime(final Context context, final long startTime) {
        // The shift resource is added straight to the current time in milliseconds, so its value
        // is read as milliseconds.
        long safeStartTime = TimeUtils.
                getCurrentLocalTime(context) + context
                .getResources()
                .getInteger(R.integer.parking_default_start_time_shift);

        // Subtracting the remainder drops seconds and milliseconds: 185,000 ms becomes 180,000 ms.
        safeStartTime = safeStartTime - (safeStartTime % 60000L);

        // Returns the later of the two times: with a floor of 180,000, a requested start of
        // 170,000 becomes 180,000, while 200,000 stays as it is.
        return safeStartTime >= startTime ? safeStartTime : startTime;
    }
}
