/*
 * Converts SDK measurement values (volume, voltage, speed, distance, fuel efficiency) into the
 * display units picked by the MEASUREMENT_UNIT preference. Each convert call resolves the value's
 * own unit to a UnitConverter through getConverter. That method first looks in a cache keyed by
 * the source unit, and otherwise builds a converter toward the target unit returned by the
 * matching get*Unit method. Target units are read from preferences each time a converter is built.
 * The cache is cleared whenever the MEASUREMENT_UNIT key changes, so converters built for the
 * previous choice are not reused.
 */
package io.moj.mobile.android.motion.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.math.UnitConverter;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.enums.FuelEfficiencyUnit;
import io.moj.java.sdk.model.enums.SpeedUnit;
import io.moj.java.sdk.model.enums.VoltageUnit;
import io.moj.java.sdk.model.enums.VolumeUnit;
import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.FuelEfficiency;
import io.moj.java.sdk.model.values.Speed;
import io.moj.java.sdk.model.values.Voltage;
import io.moj.java.sdk.model.values.Volume;
import io.moj.mobile.android.motion.data.model.MeasurementUnit;
import io.moj.mobile.android.motion.util.SanityUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Class which manages unit conversion.
 */
public class UnitConversionManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the application context rather than the caller's, so this long-lived manager does not
     * keep an activity alive; every preference read goes through it.
     */
    private Context context;

    /**
     * Maps a source unit enum constant to its converter; constants from different unit enums can
     * share the map because enum keys compare by identity. Soft references let the garbage
     * collector drop converters under memory pressure, and dropped converters are rebuilt on
     * demand.
     */
    private Map<Object, SoftReference<UnitConverter>> cache;

    private static final String TAG = UnitConversionManager.class.getSimpleName();

    private static final DistanceUnit DISTANCE_METRIC = DistanceUnit.KILOMETERS;
    private static final DistanceUnit DISTANCE_IMPERIAL = DistanceUnit.MILES;
    private static final SpeedUnit SPEED_METRIC = SpeedUnit.KILOMETERS_PER_HOUR;
    private static final SpeedUnit SPEED_IMPERIAL = SpeedUnit.MILES_PER_HOUR;
    private static final FuelEfficiencyUnit FUEL_EFFICIENCY_METRIC = FuelEfficiencyUnit.LP100KM;
    private static final FuelEfficiencyUnit FUEL_EFFICIENCY_IMPERIAL_US = FuelEfficiencyUnit.MPG;

    public UnitConversionManager(Context context) {
        cache = new HashMap<>();
        // SharedPreferences keeps its change listeners by weak reference, so the callback
        // registered below only arrives while this manager is strongly referenced elsewhere.
        this.context = context.getApplicationContext();
        // Listen to preference changes so that unit conversion can be updated based on user selection
        Preference.getPrefs(this.context).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key that belongs to no Preference gives null here, and it leaves the cache intact like
        // every key other than MEASUREMENT_UNIT.
        Preference pref = Preference.fromKey(key);
        if (pref != null && pref == Preference.MEASUREMENT_UNIT) {
            invalidateCache();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Conversion Helpers //////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public float convert(Volume volume) {
        float result;
        // When SanityUtils.isNull flags the volume, a warning is logged and 0 is returned instead
        // of failing. Otherwise the raw value runs through the converter for the volume's own
        // unit.
        if (SanityUtils.isNull(volume)) {
            Log.w(TAG, "Tried to convert null Volume");
            result = 0f;
        } else {
            result = getConverter(SanityUtils.getUnit(volume)).convert(SanityUtils.getValue(volume));
        }
        return result;
    }

    public float convert(Voltage voltage) {
        float result;
        // Same null handling as for volume: a flagged voltage logs a warning and yields 0.
        if (SanityUtils.isNull(voltage)) {
            Log.w(TAG, "Tried to convert null Voltage");
            result = 0f;
        } else {
            result = getConverter(SanityUtils.getUnit(voltage)).convert(SanityUtils.getValue(voltage));
        }
        return result;
    }

    public float convert(Speed speed) {
        float result;
        // A flagged speed logs a warning and yields 0; otherwise the converter for its own unit
        // maps it to the current speed unit.
        if (SanityUtils.isNull(speed)) {
            Log.w(TAG, "Tried to convert null Speed");
            result = 0f;
        } else {
            result = getConverter(SanityUtils.getUnit(speed)).convert(SanityUtils.getValue(speed));
        }
        return result;
    }

    public float convert(Distance distance) {
        float result;
        // A flagged distance logs a warning and yields 0; otherwise it is converted from its own
        // unit to the current distance unit.
        if (SanityUtils.isNull(distance)) {
            Log.w(TAG, "Tried to convert null Distance");
            result = 0f;
        } else {
            result = getConverter(SanityUtils.getUnit(distance)).convert(SanityUtils.getValue(distance));
        }
        return result;
    }

    public float convert(FuelEfficiency fuelEfficiency) {
        float result;
        // A flagged fuel efficiency logs a warning and yields 0; otherwise it is converted with
        // the converter cached under its unit.
        if (SanityUtils.isNull(fuelEfficiency)) {
            Log.w(TAG, "Tried to convert null FuelEfficiency");
            result = 0f;
        } else {
            result = getConverter(SanityUtils.getUnit(fuelEfficiency)).convert(SanityUtils.getValue(fuelEfficiency));
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////// Converter Creation / Access //////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public UnitConverter getConverter(@NonNull DistanceUnit unit) {
        // Example: with IMPERIAL_US chosen, a KILOMETERS unit misses the cache, gets
        // KILOMETERS.convertTo(MILES), and that converter is stored under KILOMETERS. Later calls
        // reuse it until the preference changes or the soft reference is collected.
        UnitConverter converter = getCachedConverter(unit);
        if (converter == null) {
            converter = cache(unit, unit.convertTo(getDistanceUnit()));
        }
        return converter;
    }

    public UnitConverter getConverter(@NonNull SpeedUnit unit) {
        // Looked up under the speed unit constant; on a miss, a converter toward getSpeedUnit is
        // built and cached.
        UnitConverter converter = getCachedConverter(unit);
        if (converter == null) {
            converter = cache(unit, unit.convertTo(getSpeedUnit()));
        }
        return converter;
    }

    public UnitConverter getConverter(@NonNull FuelEfficiencyUnit unit) {
        // On a miss, a converter toward the current fuel-efficiency target (MPG or LP100KM) is
        // built and cached under this unit.
        UnitConverter converter = getCachedConverter(unit);
        if (converter == null) {
            converter = cache(unit, unit.convertTo(getFuelEfficiencyUnit()));
        }
        return converter;
    }

    public UnitConverter getConverter(@NonNull VolumeUnit unit) {
        // On a miss, a converter toward GALLONS or LITERS, depending on the preference, is built
        // and cached.
        UnitConverter converter = getCachedConverter(unit);
        if (converter == null) {
            converter = cache(unit, unit.convertTo(getVolumeUnit()));
        }
        return converter;
    }

    public UnitConverter getConverter(@NonNull VoltageUnit unit) {
        // Always converts toward VOLTS, so the cached entry stays valid across preference changes
        // until the cache is cleared.
        UnitConverter converter = getCachedConverter(unit);
        if (converter == null) {
            converter = cache(unit, unit.convertTo(getVoltageUnit()));
        }
        return converter;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Target Unit Access //////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public DistanceUnit getDistanceUnit() {
        MeasurementUnit measurementUnit = getMeasurementUnit();
        // Any MeasurementUnit other than IMPERIAL_US takes the default branch, so metric is the
        // fallback.
        switch (measurementUnit) {
            case IMPERIAL_US:
                return DISTANCE_IMPERIAL;
            default:
                return DISTANCE_METRIC;
        }
    }

    public SpeedUnit getSpeedUnit() {
        MeasurementUnit measurementUnit = getMeasurementUnit();
        switch (measurementUnit) {
            case IMPERIAL_US:
                return SPEED_IMPERIAL;
            default:
                return SPEED_METRIC;
        }
    }

    public FuelEfficiencyUnit getFuelEfficiencyUnit() {
        MeasurementUnit measurementUnit = getMeasurementUnit();
        switch (measurementUnit) {
            case IMPERIAL_US:
                return FUEL_EFFICIENCY_IMPERIAL_US;
            default:
                return FUEL_EFFICIENCY_METRIC;
        }
    }

    public VoltageUnit getVoltageUnit() {
        // Voltage has the same target under both systems, so voltage converters do not depend on
        // the preference.
        return VoltageUnit.VOLTS;
    }

    public VolumeUnit getVolumeUnit() {
        MeasurementUnit measurementUnit = getMeasurementUnit();
        switch (measurementUnit) {
            case IMPERIAL_US:
                return VolumeUnit.GALLONS;
            default:
                return VolumeUnit.LITERS;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Caching /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Clear the converter cache.
     */
    public void invalidateCache() {
        // After this, the next getConverter call for each unit rebuilds its converter against the
        // current target unit.
        cache.clear();
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////// Private Helper Methods /////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private UnitConverter getCachedConverter(@NonNull Object baseUnit) {
        SoftReference<UnitConverter> converterRef = cache.get(baseUnit);
        // Returns null both when the unit was never cached and when its soft reference has been
        // cleared; callers treat both cases the same way and rebuild.
        return (converterRef == null) ? null : converterRef.get();
    }

    private UnitConverter cache(Object key, UnitConverter converter) {
        SoftReference<UnitConverter> converterRef = new SoftReference<>(converter);
        cache.put(key, converterRef);
        return converter;
    }

    private MeasurementUnit getMeasurementUnit() {
        // Read from preferences on every call, so target units follow the setting without any
        // other stored state.
        return MeasurementUnit.fromKey(Preference.MEASUREMENT_UNIT.getValue(context));
    }

}
