/*
 * Rebuilds model objects from database cursor rows, where plain fields sit in ordinary columns and
 * nested values (locations, distances, speeds, maps, images, actor and target objects) are stored
 * as JSON text and decoded with the app's shared Gson. Each reader looks its column up by name and
 * yields null when the cursor has no such column, so a projection that lacks columns leaves those
 * fields unset instead of failing. The two row parsers first move the cursor to the requested
 * position and return null when that move fails. They leave the cursor at that position
 * afterwards.
 */
package io.moj.mobile.android.motion.util;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.stream.BaseActivityObject;
import io.moj.java.sdk.model.stream.Image;
import io.moj.java.sdk.model.stream.Location;
import io.moj.java.sdk.model.values.Acceleration;
import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.FuelEfficiency;
import io.moj.java.sdk.model.values.FuelLevel;
import io.moj.java.sdk.model.values.Odometer;
import io.moj.java.sdk.model.values.Rpm;
import io.moj.java.sdk.model.values.Speed;
import io.moj.java.sdk.utils.TimeUtils;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.ui.notification.ActivityObjectExtended;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Utils for cursor parsing
 *
 */
public class CursorUtils {

    /**
     * This method is to get a String column from a cursor
     * @param cursor
     * @param columnName
     * @return the String from the column name
     */
    public static String getStringOrNull(final Cursor cursor , final String columnName) {
        // getColumnIndex returns -1 for a column the cursor does not have, and that case is mapped
        // to null instead of passing -1 to getString.
        final int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex != -1) {
            return cursor.getString(columnIndex);
        } else {
            return null;
        }
    }

    /**
     * A missing column yields null; otherwise the primitive from getInt is boxed. A
     * NumberFormatException thrown by the cursor is also turned into null.
     */
    public static Integer getIntegerOrNull(final Cursor cursor , final String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        Integer integer = null;

        if (columnIndex != -1)
            try {
                integer  = cursor.getInt(columnIndex);
            } catch (NumberFormatException ex) {
                integer = null;
            }

        return integer;
    }

    /**
     * Same lookup as getIntegerOrNull, but for long values; the row parsers use it for Duration
     * and sortTimestamp.
     */
    public static Long getLongOrNull(final Cursor cursor , final String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        Long l = null;

        if (columnIndex != -1)
            try {
                l  = cursor.getLong(columnIndex);
            } catch (NumberFormatException ex) {
                l = null;
            }

        return l;
    }

    public static Boolean getBooleanOrNull(final Cursor cursor , final String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        Boolean b = null;

        if (columnIndex != -1)
            try {
                // Boolean.valueOf gives true only for the text "true" in any letter case. Any
                // other text, and a null value, gives false, so this returns null only when the
                // column is missing.
                b  = Boolean.valueOf(cursor.getString(columnIndex));
            } catch (NumberFormatException ex) {
                b = null;
            }

        return b;
    }

    /**
     * Same column lookup and null handling as getIntegerOrNull, for float values; getDoubleOrNull
     * below follows it for doubles.
     */
    public static Float getFloatOrNull(final Cursor cursor , final String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        Float f = null;

        if (columnIndex != -1)
            try {
                f  = cursor.getFloat(columnIndex);
            } catch (NumberFormatException ex) {
                f = null;
            }

        return f;
    }

    public static Double getDoubleOrNull(final Cursor cursor , final String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        Double d = null;

        if (columnIndex != -1)
            try {
                d  = cursor.getDouble(columnIndex);
            } catch (NumberFormatException ex) {
                d = null;
            }

        return d;
    }

    /**
     * Parses the cursor row at the given position into an activity object
     * @param cursor
     * @param position
     * @return the {@link ActivityObjectExtended}
     */
    public static ActivityObjectExtended fromCursorActivityObjectExtended(Cursor cursor , final int position) {
        ActivityObjectExtended activityObjectextended = null;

        // moveToPosition returns false for a position outside 0 to count-1, for example 5 on a
        // five-row cursor. In that case no column is read and null is returned.
        if (cursor.moveToPosition(position)) {
            activityObjectextended = new ActivityObjectExtended();
            // Published, Updated, StartTime and EndTime are stored as timestamp text and converted
            // to milliseconds by TimeUtils.
            activityObjectextended.setPublished(TimeUtils.convertTimestampToMillis(getString(cursor,"Published")));
            activityObjectextended.setUpdated(TimeUtils.convertTimestampToMillis(getString(cursor,"Updated")));

            // Actor, Target, Result, Object, Origin and AttributedTo each hold a JSON object
            // decoded into a BaseActivityObject; a missing column leaves that field null.
            activityObjectextended.setActor(getBaseActivityObj(cursor, "Actor"));
            activityObjectextended.setTarget(getBaseActivityObj(cursor, "Target"));

            activityObjectextended.setResult(getBaseActivityObj(cursor, "Result"));

            activityObjectextended.setObject(getBaseActivityObj(cursor, "Object"));
            activityObjectextended.setOrigin(getBaseActivityObj(cursor, "Origin"));
            activityObjectextended.setAttributedTo(getBaseActivityObj(cursor, "AttributedTo"));

            activityObjectextended.setId(getString(cursor, "Id"));
            activityObjectextended.setContext(getString(cursor, "Context"));
            activityObjectextended.setHRef(getString(cursor, "HRef"));
            activityObjectextended.setType(getString(cursor, "Type"));
            activityObjectextended.setName(getString(cursor, "Name"));

            activityObjectextended.setStartTime(TimeUtils.convertTimestampToMillis(getString(cursor,"StartTime")));
            activityObjectextended.setEndTime(TimeUtils.convertTimestampToMillis(getString(cursor,"EndTime")));
            activityObjectextended.setLocation(getLocation(cursor, "Location"));

            // Both map columns hold JSON objects whose keys and values are strings.
            activityObjectextended.setNameMap(getMap(cursor, "NameMap"));
            activityObjectextended.setSummaryMap(getMap(cursor, "SummaryMap"));

            activityObjectextended.setIcon(getIcon(cursor, "Icon"));

            // sortTimestamp is read as a raw long number, not as timestamp text like the fields
            // above.
            activityObjectextended.setSortTimestamp(getLongOrNull(cursor, "sortTimestamp"));
        }
        return activityObjectextended;
    }

    public static Trip tripFromCursor(Cursor cursor, final int position) {
      // A closed cursor returns null before any move is attempted; the activity parser above has
      // no such check.
      if (cursor.isClosed()) return null;
        
      Trip trip = null;
      
      if (cursor.moveToPosition(position)) {
      
        trip = new Trip();
        trip.setId(getString(cursor, "Id"));
        trip.setVehicleId(getString(cursor, "VehicleId"));
        trip.setName(getString(cursor, "Name"));

        // Tags are stored as one comma-joined string and split back into an array.
        trip.setTags(getStringArray(cursor, "Tags"));

        trip.setMojioId(getString(cursor, "MojioId"));
        // Parsed through getBooleanOrNull, so only the text "true" (any case) marks the trip
        // completed.
        trip.setCompleted(getBooleanOrNull(cursor, "Completed"));
        trip.setDistance(getDistanceObj(cursor, "Distance"));
        trip.setDuration(getLongOrNull(cursor, "Duration"));

        trip.setStartTimestamp(TimeUtils.convertTimestampToMillis(getString(cursor,"StartTimestamp")));
        trip.setEndTimestamp(TimeUtils.convertTimestampToMillis(getString(cursor,"EndTimestamp")));

        // Odometer, location, speed, RPM, acceleration and fuel columns each hold JSON decoded
        // into their SDK value class.
        trip.setStartOdometer(getOdometerObj(cursor, "StartOdometer"));
        trip.setEndOdometer(getOdometerObj(cursor, "EndOdometer"));
        trip.setStartLocation(getTripLocation(cursor, "StartLocation"));
        trip.setEndLocation(getTripLocation(cursor, "EndLocation"));

        trip.setMaxSpeed(getSpeedObj(cursor, "MaxSpeed"));
        trip.setMaxRPM(getRpmObj(cursor, "MaxRPM"));
        trip.setMaxAcceleration(getAccelerationObj(cursor, "MaxAcceleration"));
        trip.setMaxDeceleration(getAccelerationObj(cursor, "MaxDeceleration"));

        trip.setPolyline(getString(cursor, "Polyline"));

        trip.setFuelEfficiency(getFuelEfficiencyObj(cursor, "FuelEfficiency"));
        trip.setStartFuelLevel(getFuelLevelObj(cursor, "StartFuelLevel"));
        trip.setEndFuelLevel(getFuelLevelObj(cursor, "EndFuelLevel"));

        // Counts come back as Integers, null only when the column is missing from the cursor.
        trip.setIdlingCount(getIntegerOrNull(cursor, "IdlingCount"));
        trip.setHarshAcclCount(getIntegerOrNull(cursor, "HarshAcclCount"));
        trip.setHarshDecelCount(getIntegerOrNull(cursor, "HarshDecelCount"));
      }
        
      return trip;
    }

    private static Map<String, String> getMap(Cursor cursor, final String tag) {
        Map<String, String> map = null;
        final int index = cursor.getColumnIndex(tag);

        if (index > -1) {
            String type = cursor.getString(index);
            // The anonymous TypeToken subclass keeps the generic Map<String, String> type at
            // runtime, which Gson needs in order to build a string map; a plain class literal
            // cannot express the type arguments.
            Type mapType = new TypeToken<Map<String, String>>() {}.getType();

            // Gson returns null for a null JSON string, so a SQL NULL column gives a null map.
            map = App.getGson().fromJson(type, mapType);
        }
        return map;
    }

    private static Location getLocation(Cursor cursor, final String tag) {
        Location location = null;
        final int index = cursor.getColumnIndex(tag);

        if (index > -1) {
            String type = cursor.getString(index);
            location = App.getGson().fromJson(type, Location.class);
        }
        return location;
    }

    /**
     * Trip start and end points use the SDK values Location class, unlike getLocation above, which
     * decodes the stream Location used by activity objects.
     */
    private static io.moj.java.sdk.model.values.Location getTripLocation(Cursor cursor, final String tag) {
        io.moj.java.sdk.model.values.Location location = null;
        final int index = cursor.getColumnIndex(tag);

        if (index > -1) {
            String type = cursor.getString(index);
            location = App.getGson().fromJson(type, io.moj.java.sdk.model.values.Location.class);
        }
        return location;
    }

    private static BaseActivityObject getBaseActivityObj(Cursor cursor, final String tag) {
        BaseActivityObject base = null;
        final int index = cursor.getColumnIndex(tag);

        if (index > -1) {
            String type = cursor.getString(index);
            base = App.getGson().fromJson(type, BaseActivityObject.class);
        }
        return base;
    }

    private static Distance getDistanceObj(Cursor cursor, final String tag) {
        Distance distance = null;
        final int index = cursor.getColumnIndex(tag);

        if (index > -1) {
            String type = cursor.getString(index);
            distance = App.getGson().fromJson(type, Distance.class);
        }
        return distance;
    }

    private static Odometer getOdometerObj(Cursor cursor, final String tag) {
        Odometer odometer = null;
        final int index = cursor.getColumnIndex(tag);

        if (index > -1) {
            String type = cursor.getString(index);
            odometer = App.getGson().fromJson(type, Odometer.class);
        }
        return odometer;
    }

    private static Speed getSpeedObj(Cursor cursor, final String tag) {
        Speed spd = null;
        final int index = cursor.getColumnIndex(tag);

        if (index > -1) {
            String type = cursor.getString(index);
            spd = App.getGson().fromJson(type, Speed.class);
        }
        return spd;
    }

    private static Rpm getRpmObj(Cursor cursor, final String tag) {
        Rpm rpm = null;
        final int index = cursor.getColumnIndex(tag);

        if (index > -1) {
            String type = cursor.getString(index);
            rpm = App.getGson().fromJson(type, Rpm.class);
        }
        return rpm;
    }

    private static Acceleration getAccelerationObj(Cursor cursor, final String tag) {
        Acceleration accel = null;
        final int index = cursor.getColumnIndex(tag);

        if (index > -1) {
            String type = cursor.getString(index);
            accel = App.getGson().fromJson(type, Acceleration.class);
        }
        return accel;
    }

    private static FuelEfficiency getFuelEfficiencyObj(Cursor cursor, final String tag) {
        FuelEfficiency fuelEfficiency = null;
        final int index = cursor.getColumnIndex(tag);

        if (index > -1) {
            String type = cursor.getString(index);
            fuelEfficiency = App.getGson().fromJson(type, FuelEfficiency.class);
        }
        return fuelEfficiency;
    }

    private static FuelLevel getFuelLevelObj(Cursor cursor, final String tag) {
        FuelLevel fuelLevel = null;
        final int index = cursor.getColumnIndex(tag);

        if (index > -1) {
            String type = cursor.getString(index);
            fuelLevel = App.getGson().fromJson(type, FuelLevel.class);
        }
        return fuelLevel;
    }

    /**
     * Returns the same result as getStringOrNull; the row parsers use this private form.
     */
    private static String getString(Cursor cursor, final String tag) {
        final int index = cursor.getColumnIndex(tag);

        if (index > -1)
            return cursor.getString(index);

        return null;
    }

    /**
     * The Icon column holds JSON decoded into an Image.
     */
    private static Image getIcon(Cursor cursor, final String tag) {

        final int index = cursor.getColumnIndex(tag);
        Image image = null;

        if (index > -1) {
            String type = cursor.getString(index);
            image = App.getGson().fromJson(type, Image.class);
        }
        return image;
    }

    private static String[] getStringArray(Cursor cursor, final String tag) {
        final int index = cursor.getColumnIndex(tag);

        if (index > -1) {
            final String value = cursor.getString(index);
            // Splits on every comma: "a,b" gives two elements. An empty string gives one empty
            // element, trailing commas add no elements, and spaces are kept, so "a, b" gives "a"
            // and " b".
            return value != null ? value.split(",") : null;
        }

        return null;
    }

}
