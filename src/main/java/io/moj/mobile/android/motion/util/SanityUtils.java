/*
 * Null-and-presence checks for SDK value types. A measurement counts as present when one of its
 * two unit/value pairs is usable: the base pair, whose unit is checked first, or the plain pair.
 * isNull and isMeasurementNull answer whether such data exists. getValue and getUnit take the
 * number and its unit from the base pair when both are set, else from the plain pair, else return
 * null. The areEqual overloads compare nullable strings, doubles and SDK objects field by field,
 * treating two nulls as equal.
 */
package io.moj.mobile.android.motion.util;

import android.support.annotation.Nullable;

import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.enums.FuelEfficiencyUnit;
import io.moj.java.sdk.model.enums.FuelLevelUnit;
import io.moj.java.sdk.model.enums.SpeedUnit;
import io.moj.java.sdk.model.enums.VoltageUnit;
import io.moj.java.sdk.model.enums.VolumeUnit;
import io.moj.java.sdk.model.values.BooleanState;
import io.moj.java.sdk.model.values.DeviceMeasurement;
import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.FuelEfficiency;
import io.moj.java.sdk.model.values.FuelLevel;
import io.moj.java.sdk.model.values.Heading;
import io.moj.java.sdk.model.values.Interval;
import io.moj.java.sdk.model.values.Location;
import io.moj.java.sdk.model.values.PhoneNumber;
import io.moj.java.sdk.model.values.ServiceScheduleEvent;
import io.moj.java.sdk.model.values.Speed;
import io.moj.java.sdk.model.values.Voltage;
import io.moj.java.sdk.model.values.Volume;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public final class SanityUtils {

    /**
     * Only static helpers; no instances are made.
     */
    private SanityUtils() {
        // no-op
    }

    /**
     * Negation of isNull(Speed), so a speed counts as present only when isNull finds a usable
     * unit/value pair.
     */
    public static boolean isNotNull(@Nullable final Speed speed){
        return !isNull(speed);
    }

    public static boolean isNotNull(@Nullable final Distance distance){
        return !isNull(distance);
    }

    public static boolean isNotNull(@Nullable final FuelEfficiency fuelEfficiency){
        return !isNull(fuelEfficiency);
    }

    /**
     * True when the measurement exists and has a value or a base value; units are not checked.
     */
    public static boolean isMeasurementNotNull(@Nullable final DeviceMeasurement measurement) {
        return !isMeasurementNull(measurement);
    }

    /**
     * FuelLevel is passed to isMeasurementNull, so it is a DeviceMeasurement. Once that check
     * passes, a non-null base unit makes the base value alone decide, and the plain pair is not
     * consulted. With no base unit, both the plain unit and the plain value must be set. Example:
     * base unit null, unit set and value 0.5 gives false.
     */
    public static  boolean isNull(@Nullable final FuelLevel fuelLevel){
        boolean isNull = true;
        if(!isMeasurementNull(fuelLevel)) {
            if (fuelLevel.getBaseFuelLevelUnit() != null) {
                isNull = fuelLevel.getBaseValue() == null;
            } else {
                isNull = fuelLevel.getFuelLevelUnit() == null || fuelLevel.getValue() == null;
            }
        }
        return isNull;

    }

    /**
     * Same rule as isNull(FuelLevel), applied to the volume unit fields.
     */
    public static  boolean isNull(@Nullable final Volume volume){
        boolean isNull = true;
        if(!isMeasurementNull(volume)) {
            if (volume.getBaseVolumeUnit() != null) {
                isNull = volume.getBaseValue() == null;
            } else {
                isNull = volume.getVolumeUnit() == null || volume.getValue() == null;
            }
        }
        return isNull;

    }

    /**
     * Same rule, applied to the voltage unit fields.
     */
    public static  boolean isNull(@Nullable final Voltage voltage){
        boolean isNull = true;
        if(!isMeasurementNull(voltage)) {
            if (voltage.getBaseVoltageUnit() != null) {
                isNull = voltage.getBaseValue() == null;
            } else {
                isNull = voltage.getVoltageUnit() == null || voltage.getValue() == null;
            }
        }
        return isNull;

    }

    /**
     * Same rule, applied to the speed unit fields.
     */
    public static  boolean isNull(@Nullable final Speed speed){
        boolean isNull = true;
        if(!isMeasurementNull(speed)) {
            if (speed.getBaseSpeedUnit() != null) {
                isNull = speed.getBaseValue() == null;
            } else {
                isNull = speed.getSpeedUnit() == null || speed.getValue() == null;
            }
        }
        return isNull;

    }

    /**
     * Same rule, applied to the distance unit fields.
     */
    public static  boolean isNull(@Nullable final Distance distance){
        boolean isNull = true;
        if(!isMeasurementNull(distance)) {
            if (distance.getBaseDistanceUnit() != null) {
                isNull = distance.getBaseValue() == null;
            } else {
                isNull = distance.getDistanceUnit() == null || distance.getValue() == null;
            }
        }
        return isNull;

    }

    /**
     * Same rule, applied to the fuel efficiency unit fields.
     */
    public static  boolean isNull(@Nullable final FuelEfficiency fuelEfficiency){
        boolean isNull = true;
        if(!isMeasurementNull(fuelEfficiency)) {
            if (fuelEfficiency.getBaseFuelEfficiencyUnit() != null) {
                isNull = fuelEfficiency.getBaseValue() == null;
            } else {
                isNull = fuelEfficiency.getFuelEfficiencyUnit() == null || fuelEfficiency.getValue() == null;
            }
        }
        return isNull;

    }

    /**
     * Both coordinates are required; a location with only a latitude counts as null.
     */
    public static  boolean isNull(@Nullable final Location location){
        return location == null || location.getLat() == null || location.getLng() == null;
    }

    /**
     * Null and empty lists are treated alike.
     */
    public static boolean isEmpty(@Nullable final List<?> list){
        return list == null || list.isEmpty();
    }

    /**
     * Same for maps.
     */
    public static boolean isEmpty(@Nullable final Map<?, ?> map){
        return map == null || map.isEmpty();
    }

    /**
     * The base pair wins only when its unit and value are both set; otherwise the plain pair is
     * used under the same rule. Example: a base unit with a null base value, plus a unit and a
     * value of 12.5, returns 12.5. With nothing usable, the result is null.
     */
    @Nullable
    public static Float getValue(@Nullable final Distance distance){
        Float result = null;
        if(distance != null){
            if(distance.getBaseDistanceUnit() != null && distance.getBaseValue() != null){
                result = distance.getBaseValue();
            }else if(distance.getDistanceUnit() != null && distance.getValue() != null){
                result = distance.getValue();
            }
        }
        return result;
    }

    /**
     * Same selection as getValue(Distance), for speeds.
     */
    @Nullable
    public static Float getValue(@Nullable final Speed speed){
        Float result = null;
        if(speed != null){
            if(speed.getBaseSpeedUnit() != null && speed.getBaseValue() != null){
                result = speed.getBaseValue();
            }else if(speed.getSpeedUnit() != null && speed.getValue() != null){
                result = speed.getValue();
            }
        }
        return result;
    }

    /**
     * Same selection, for fuel efficiency.
     */
    @Nullable
    public static Float getValue(@Nullable final FuelEfficiency fuelEfficiency){
        Float result = null;
        if(fuelEfficiency != null){
            if(fuelEfficiency.getBaseFuelEfficiencyUnit() != null && fuelEfficiency.getBaseValue() != null){
                result = fuelEfficiency.getBaseValue();
            }else if(fuelEfficiency.getFuelEfficiencyUnit() != null && fuelEfficiency.getValue() != null){
                result = fuelEfficiency.getValue();
            }
        }
        return result;
    }

    /**
     * Same selection, for volumes.
     */
    @Nullable
    public static Float getValue(@Nullable final Volume volume){
        Float result = null;
        if(volume != null){
            if(volume.getBaseVolumeUnit() != null && volume.getBaseValue() != null){
                result = volume.getBaseValue();
            }else if(volume.getVolumeUnit() != null && volume.getValue() != null){
                result = volume.getValue();
            }
        }
        return result;
    }

    /**
     * Same selection, for voltages.
     */
    @Nullable
    public static Float getValue(@Nullable final Voltage voltage){
        Float result = null;
        if(voltage != null){
            if(voltage.getBaseVoltageUnit() != null && voltage.getBaseValue() != null){
                result = voltage.getBaseValue();
            }else if(voltage.getVoltageUnit() != null && voltage.getValue() != null){
                result = voltage.getValue();
            }
        }
        return result;
    }


    /**
     * Same selection, for fuel levels.
     */
    @Nullable
    public static Float getValue(@Nullable final FuelLevel fuelLevel){
        Float result = null;
        if(fuelLevel != null){
            if(fuelLevel.getBaseFuelLevelUnit() != null && fuelLevel.getBaseValue() != null){
                result = fuelLevel.getBaseValue();
            }else if(fuelLevel.getFuelLevelUnit() != null && fuelLevel.getValue() != null){
                result = fuelLevel.getValue();
            }
        }
        return result;
    }

    /**
     * Takes the unit from the same pair getValue(Distance) would pick, so the value and unit
     * always belong together.
     */
    @Nullable
    public static DistanceUnit getUnit(@Nullable final Distance distance){
        DistanceUnit result = null;
        if(distance != null){
            if(distance.getBaseDistanceUnit() != null && distance.getBaseValue() != null){
                result = distance.getBaseDistanceUnit();
            }else if(distance.getDistanceUnit() != null && distance.getValue() != null){
                result = distance.getDistanceUnit();
            }
        }
        return result;
    }

    /**
     * Same base-first selection, for headings.
     */
    @Nullable
    public static Float getValue(@Nullable final Heading heading){
        Float result = null;
        if(heading != null){
            if(heading.getBaseHeadingUnit() != null && heading.getBaseValue() != null){
                result = heading.getBaseValue();
            }else if(heading.getHeadingUnit() != null && heading.getValue() != null){
                result = heading.getValue();
            }
        }
        return result;
    }

    /**
     * Null becomes 0 so callers can use the result without a null check.
     */
    public static int getValue(@Nullable final Integer intValue){
        return intValue == null ? 0 : intValue;
    }

    /**
     * Null becomes 0f.
     */
    public static float getValue(@Nullable final Float intValue){
        return intValue == null ? 0 : intValue;
    }

    /**
     * Unit from the same pair getValue(Speed) picks.
     */
    @Nullable
    public static SpeedUnit getUnit(@Nullable final Speed speed){
        SpeedUnit result = null;
        if(speed != null){
            if(speed.getBaseSpeedUnit() != null && speed.getBaseValue() != null){
                result = speed.getBaseSpeedUnit();
            }else if(speed.getSpeedUnit() != null && speed.getValue() != null){
                result = speed.getSpeedUnit();
            }
        }
        return result;
    }

    /**
     * Unit from the same pair getValue(FuelEfficiency) picks.
     */
    @Nullable
    public static FuelEfficiencyUnit getUnit(@Nullable final FuelEfficiency fuelEfficiency){
        FuelEfficiencyUnit result = null;
        if(fuelEfficiency != null){
            if(fuelEfficiency.getBaseFuelEfficiencyUnit() != null && fuelEfficiency.getBaseValue() != null){
                result = fuelEfficiency.getBaseFuelEfficiencyUnit();
            }else if(fuelEfficiency.getFuelEfficiencyUnit() != null && fuelEfficiency.getValue() != null){
                result = fuelEfficiency.getFuelEfficiencyUnit();
            }
        }
        return result;
    }

    /**
     * Unit from the same pair getValue(Voltage) picks.
     */
    @Nullable
    public static VoltageUnit getUnit(@Nullable final Voltage voltage){
        VoltageUnit result = null;
        if(voltage != null){
            if(voltage.getBaseVoltageUnit() != null && voltage.getBaseValue() != null){
                result = voltage.getBaseVoltageUnit();
            }else if(voltage.getVoltageUnit() != null && voltage.getValue() != null){
                result = voltage.getVoltageUnit();
            }
        }
        return result;
    }

    /**
     * Unit from the same pair getValue(Volume) picks.
     */
    @Nullable
    public static VolumeUnit getUnit(@Nullable final Volume volume){
        VolumeUnit result = null;
        if(volume != null){
            if(volume.getBaseVolumeUnit() != null && volume.getBaseValue() != null){
                result = volume.getBaseVolumeUnit();
            }else if(volume.getVolumeUnit() != null && volume.getValue() != null){
                result = volume.getVolumeUnit();
            }
        }
        return result;
    }

    /**
     * Unit from the same pair getValue(FuelLevel) picks.
     */
    @Nullable
    public static FuelLevelUnit getUnit(@Nullable final FuelLevel fuelLevel){
        FuelLevelUnit result = null;
        if(fuelLevel != null){
            if(fuelLevel.getBaseFuelLevelUnit() != null && fuelLevel.getBaseValue() != null){
                result = fuelLevel.getBaseFuelLevelUnit();
            }else if(fuelLevel.getFuelLevelUnit() != null && fuelLevel.getValue() != null){
                result = fuelLevel.getFuelLevelUnit();
            }
        }
        return result;
    }

    /**
     * A state counts as null when either the object or its wrapped Boolean is missing.
     */
    public static boolean isNull(@Nullable final BooleanState booleanState){
        return booleanState == null || booleanState.getValue() == null;
    }

    /**
     * Null counts as false, which avoids unboxing a null Boolean.
     */
    public static boolean isTrue(@Nullable final Boolean booleanValue) {
        return booleanValue != null && booleanValue;
    }

    /**
     * Checks the wrapped value for null before unboxing it; a missing state or value gives false.
     */
    public static boolean isTrue(@Nullable final BooleanState booleanState) {
        return booleanState != null && booleanState.getValue() != null && booleanState.getValue();
    }

    /**
     * && binds tighter than ||, so this is true for a null measurement or for one whose value and
     * base value are both null; units are not checked.
     */
    public static boolean isMeasurementNull(DeviceMeasurement measurement) {
        return measurement == null ||
                measurement.getValue() == null && measurement.getBaseValue() == null;
    }

    /**
     * A number without its verified flag also counts as null.
     */
    public static boolean isNull(PhoneNumber phoneNumber) {
        return phoneNumber == null || phoneNumber.getPhoneNumber() == null ||
                phoneNumber.getVerified() == null;
    }

    /**
     * Two nulls are equal and one null is not; otherwise String.equals decides.
     */
    public static boolean areEqual(String one, String two) {
        boolean result = true;
        if (one == null && two != null || one != null && two == null) {
            result = false;
        } else if (one != null) {
            result = one.equals(two);
        }
        return result;
    }

    /**
     * Unlike ==, Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    public static boolean areEqual(Double one, Double two) {
        boolean result = true;
        if (one == null && two != null || one != null && two == null) {
            result = false;
        } else if (one != null) {
            result = Double.compare(one, two) == 0;
        }
        return result;
    }

    /**
     * After the null rules, the interval type, value, units and initial value must all match under
     * the String and Double overloads.
     */
    public static boolean areEqual(Interval one, Interval two) {
        boolean result = true;
        if (one == null && two != null || one != null && two == null) {
            result = false;
        } else if (one != null) {
            String oneIntervalType = one.getIntervalType();
            Double oneValue = one.getValue();
            String oneUnits = one.getUnits();
            Double oneInitialValue = one.getInitialValue();

            String twoIntervalType = two.getIntervalType();
            Double twoValue = two.getValue();
            String twoUnits = two.getUnits();
            Double twoInitialValue = two.getInitialValue();
            if (!areEqual(oneIntervalType, twoIntervalType)
                || !areEqual(oneValue, twoValue)
                || !areEqual(oneUnits, twoUnits)
                || !areEqual(oneInitialValue, twoInitialValue)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only the computer code and the event text are compared.
     */
    public static boolean areEqual(ServiceScheduleEvent one, ServiceScheduleEvent two) {
        boolean result = true;
        if (one == null && two != null || one != null && two == null) {
            result = false;
        } else if (one != null) {
            String oneCode = one.getComputerCode();
            String oneEvent = one.getEvent();
            String twoCode = two.getComputerCode();
            String twoEvent = two.getEvent();
            if (!areEqual(oneCode, twoCode) || !areEqual(oneEvent, twoEvent)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * True only when the vehicle, its location and that location's address are all non-null.
     */
    public static boolean hasAddress(final Vehicle vehicle){
        return vehicle != null && vehicle.getLocation() != null && vehicle.getLocation().getAddress() != null;
    }

    /**
     * Same chain, for the trip's start location.
     */
    public static boolean hasStartAddress(final Trip trip){
        return trip != null && trip.getStartLocation() != null && trip.getStartLocation().getAddress() != null;
    }

    /**
     * Same chain, for the trip's end location.
     */
    public static boolean hasEndAddress(final Trip trip){
        return trip != null && trip.getEndLocation() != null && trip.getEndLocation().getAddress() != null;
    }
}
