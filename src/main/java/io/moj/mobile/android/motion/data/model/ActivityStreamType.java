/*
 * Sorts a stream activity into one ActivityStreamType. It reads the activity's fields once through
 * ActivityObjectUtils, then branches on the activity type and after that on the object type or
 * target type. Each branch checks that the fields its type needs are present. If any are missing,
 * it logs an error and returns null rather than a type with fields missing. An activity type,
 * object type or target type that has no branch also gives null, so callers must handle null.
 */
package io.moj.mobile.android.motion.data.model;

import android.content.Context;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.java.sdk.model.stream.ActivityObjectType;
import io.moj.java.sdk.model.stream.ObjectType;
import io.moj.java.sdk.model.stream.ResourceType;
import io.moj.java.sdk.model.values.Region;
import io.moj.mobile.android.motion.util.ActivityObjectUtils;

public enum ActivityStreamType {

    ACCIDENT_DETECTED,
    TRIP_STARTED,
    TRIP_ENDED,
    LOW_BATTERY,
    DEVICE_UNPLUGGED,
    DTC,
    RECALL,
    NEXT_SERVICE_SCHEDULE,
    LOW_FUEL,
    CHECK_ENGINE,
    HIGH_SPEED,
    HARSH_EVENT,
    TOW_ALERT,
    DISTURBANCE_ALERT,
    ENTER_GEOFENCE,
    EXIT_GEOFENCE,
    CAR_ADDED,
    TMOBILE_SERVICE_MESSAGE,
    PARKING;

    private static final String TAG = ActivityStreamType.class.getSimpleName();

    @SuppressWarnings("ConstantConditions")
    public static ActivityStreamType fromActivityObject(Context context, ActivityObject activityObject) {
        // All fields are read up front, so each branch below is only a set of null checks on these
        // locals.
        ActivityObjectType activityType = ActivityObjectUtils.getActivityType(activityObject);
        String targetId = ActivityObjectUtils.getTargetId(activityObject);
        ResourceType targetType = ActivityObjectUtils.getTargetType(activityObject);
        String originId = ActivityObjectUtils.getOriginId(activityObject);
        String resultId = ActivityObjectUtils.getResultId(activityObject);
        Region resultLocation = ActivityObjectUtils.getResultLocation(activityObject);
        String nameMapText = ActivityObjectUtils.getNameMapString(context, activityObject);
        ObjectType objectType = ActivityObjectUtils.getObjectType(activityObject);
        String objectId = ActivityObjectUtils.getObjectId(activityObject);
        String objectName = ActivityObjectUtils.getObjectName(activityObject);
        String objectSummaryText = ActivityObjectUtils.getNameFromObjectSummaryMap(context, activityObject);
        Region objectLocation = ActivityObjectUtils.getObjectLocation(activityObject);
        Region location = ActivityObjectUtils.getLocation(activityObject);

        //handle all activity types
        if (activityType != null) {
            // A null activity type skips this switch and reaches the final return null.
            switch (activityType) {
                case LEAVE:
                    // Only a GEOFENCE object is handled apart. Any other non-null object type
                    // leaves the inner switch and falls through to the trip and tow checks below.
                    if(objectType != null) {
                        switch (objectType) {
                            case GEOFENCE:
                                // A geofence exit needs a radius as well as a location. A geofence
                                // object without one is rejected here rather than being read as a
                                // trip or a tow.
                                if (targetId != null && location != null && nameMapText != null && objectLocation != null && objectLocation.getRadius() != null) {
                                    return ActivityStreamType.EXIT_GEOFENCE;
                                } else {
                                    Log.e(TAG, "Error parsing LEAVE:GEOFENCE activity");
                                    return null;
                                }
                        }
                    }
                    // Order matters here. An activity with a result and a result location is a
                    // trip start; only without those does a target with a location count as a tow.
                    // Example: LEAVE with a target id and a location but no result gives
                    // TOW_ALERT.
                    if (activityObject.getResult() != null && resultLocation != null && targetId != null) {
                        return ActivityStreamType.TRIP_STARTED;
                    } else if (targetId != null && location != null) {
                        return ActivityStreamType.TOW_ALERT;
                    } else {
                        Log.e(TAG, "Error parsing LEAVE activity");
                        return null;
                    }

                case ARRIVE:
                    if(objectType != null) {
                        switch (objectType) {
                            case GEOFENCE:
                                if (targetId != null && location != null && nameMapText != null && objectLocation != null && objectLocation.getRadius() != null) {
                                    return ActivityStreamType.ENTER_GEOFENCE;
                                } else {
                                    Log.e(TAG, "Error parsing ARRIVE:GEOFENCE activity");
                                    return null;
                                }
                        }
                    }
                    // A trip end needs both the result id and the target id. For example, ARRIVE
                    // on a non-geofence object with both ids gives TRIP_ENDED.
                    if (resultId != null && targetId != null) {
                        return ActivityStreamType.TRIP_ENDED;
                    } else {
                        Log.e(TAG, "Error parsing ARRIVE activity");
                        // This break leaves the outer switch instead of falling into ANNOUNCE, so
                        // the method ends at the final return null.
                        break;
                    }
                case ANNOUNCE:
                    // Every object-type case below returns. The target-type checks further down
                    // therefore run only when the activity has no object type.
                    if(objectType != null) {
                        switch(objectType){
                            case SPEED_LIMIT:
                                if (targetId != null && location != null && nameMapText != null) {
                                    return ActivityStreamType.HIGH_SPEED;
                                } else {
                                    Log.e(TAG, "Error parsing SPEED_LIMIT activity");
                                    return null;
                                }
                            case BATTERY:
                                if(targetId != null){
                                    return ActivityStreamType.LOW_BATTERY;
                                } else {
                                    Log.e(TAG, "Error parsing BATTERY activity");
                                    return null;
                                }
                            case FUEL_LEVEL:
                                if(targetId != null && nameMapText != null){
                                    return ActivityStreamType.LOW_FUEL;
                                } else {
                                    Log.e(TAG, "Error parsing FUEL_LEVEL activity");
                                    return null;
                                }
                            case CHECK_ENGINE_LIGHT:
                                if(targetId != null){
                                    return ActivityStreamType.CHECK_ENGINE;
                                } else {
                                    Log.e(TAG, "Error parsing CHECK_ENGINE_LIGHT activity");
                                    return null;
                                }
                            case NOTE:
                                // return TMOBILE_SERVICE_MESSAGE if targetId != null
                                if(targetId != null){
                                    return ActivityStreamType.TMOBILE_SERVICE_MESSAGE;
                                }
                                return null;
                            default:
                                Log.w(TAG, "Unmapped ANNOUNCE activity. Object.Type = " + objectType);
                                return null;
                        }
                    }
                    if(targetType != null){
                        switch(targetType){
                            // All four parking target types map to the single PARKING value, and
                            // each needs only a target id.
                            case PARKING_STARTING_SOON:
                            case PARKING_STARTED:
                            case PARKING_ENDING_SOON:
                            case PARKING_ENDED:
                                if(targetId != null){
                                    return ActivityStreamType.PARKING;
                                } else {
                                    Log.e(TAG, "Error parsing PARKING activity");
                                    return null;
                                }
                            default:
                                Log.w(TAG, "Unmapped ANNOUNCE activity. Target.Type = " + targetType);
                                break;
                        }
                    }
                    // Reached for an unmapped or missing target type, and ends at the shared null
                    // return.
                    break;
                case REMOVE:
                    // A device unplug is keyed on the origin id rather than the target id.
                    if(originId != null && location != null) {
                        return ActivityStreamType.DEVICE_UNPLUGGED;
                    } else {
                        Log.e(TAG, "Error parsing REMOVE activity");
                        return null;
                    }
                case ADD:
                    // ADD is recognised only by its object type. An ADD without one breaks out and
                    // gives null.
                    if(objectType != null) {
                        switch (objectType) {
                            case DTC:
                                if (targetId != null && objectName != null && objectSummaryText != null) {
                                    return ActivityStreamType.DTC;
                                } else {
                                    Log.e(TAG, "Error parsing DTC activity");
                                    return null;
                                }
                            case TELEMATIC_DEVICE:
                                if (originId != null) {
                                    return ActivityStreamType.CAR_ADDED;
                                } else {
                                    Log.e(TAG, "Error parsing TELEMATIC_DEVICE activity");
                                    return null;
                                }
                            case RECALL:
                                // A recall needs only the object's own id, with no target.
                                if (objectId != null) {
                                    return ActivityStreamType.RECALL;
                                } else {
                                    Log.e(TAG, "Error parsing RECALL activity");
                                    return null;
                                }
                            default:
                                Log.w(TAG, "Unmapped ADD activity. Object.Type = " + objectType);
                                return null;
                        }
                    }
                    break;
                case MOVE:
                    // MOVE has no sub-cases: any move that has a target id and a location is a
                    // disturbance.
                    if(targetId != null && location != null) {
                        return ActivityStreamType.DISTURBANCE_ALERT;
                    } else {
                        Log.e(TAG, "Error parsing MOVE activity");
                        return null;
                    }
            }
        }
        // Shared fallback for a null activity type, an activity type with no case, and the
        // branches above that break out.
        return null;
    }
}
