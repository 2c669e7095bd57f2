/*
 * Null-safe accessors over a stream ActivityObject and its target, origin, result and object
 * parts, each returning null, or 0 for timestamps, when any link in the chain is missing. Type
 * keys are mapped through the SDK's fromKey lookups, and localized text is taken from
 * language-keyed maps. The higher-level methods (vehicle name and id, timestamp, details intent)
 * first classify the object with ActivityStreamType.fromActivityObject and then choose which part
 * to read. getTimestamp drives ActivityObjectComparatorDesc, and getDetailsIntent reuses
 * getVehicleName.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.java.sdk.model.stream.ActivityObjectType;
import io.moj.java.sdk.model.stream.BaseActivityObject;
import io.moj.java.sdk.model.stream.Image;
import io.moj.java.sdk.model.stream.ObjectType;
import io.moj.java.sdk.model.stream.ResourceType;
import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.Region;
import io.moj.mobile.android.motion.data.model.ActivityStreamType;
import io.moj.mobile.android.motion.ui.ToolbarActivity;
import io.moj.mobile.android.motion.ui.notification.detail.NotificationDetailActivity;
import io.moj.mobile.android.motion.ui.trip.detail.TripDetailActivity;

import java.util.Locale;
import java.util.Map;

public class ActivityObjectUtils
{
	public static ActivityObjectType getActivityType( final ActivityObject activityObject )
	{
		ActivityObjectType activityObjectType = null;

		// A null object or a missing type key gives null; otherwise the result is whatever
		// ActivityObjectType.fromKey returns for the key.
		if ( null != activityObject && null != activityObject.getType() )
		{
			final String activityObjectTypeKey = activityObject.getType();

			activityObjectType = ActivityObjectType.fromKey( activityObjectTypeKey );
		}

		return activityObjectType;
	}

	public static String getActivityName( final ActivityObject activityObject )
	{
		return ( null != activityObject ) ? activityObject.getName() : null;
	}

	public static ResourceType getTargetType( final ActivityObject activityObject )
	{
		ResourceType targetType = null;

		// Each link is checked in turn, so a missing target or target type yields null instead of
		// a NullPointerException.
		if ( null != activityObject && null != activityObject.getTarget() && null != activityObject.getTarget().getType() )
		{
			final String targetTypeKey = activityObject.getTarget().getType();

			targetType = ResourceType.fromKey( targetTypeKey );
		}

		return targetType;
	}

	public static String getTargetId( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getTarget() ) ? activityObject.getTarget().getId() : null;
	}

	public static String getTargetName( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getTarget() ) ? activityObject.getTarget().getName() : null;
	}

	public static String getTargetAttributedToId( final ActivityObject activityObject )
	{
		// Requires both the target and its attributedTo; getVehicleId and getVehicleName read this
		// pair for TMOBILE_SERVICE_MESSAGE entries.
		return ( null != activityObject && null != activityObject.getTarget()
				&& null != activityObject.getTarget().getAttributedTo() ) ? activityObject.getTarget().getAttributedTo().getId() : null;
	}

	public static String getTargetAttributedToName( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getTarget()
				&& null != activityObject.getTarget().getAttributedTo() ) ? activityObject.getTarget().getAttributedTo().getName() : null;
	}

	public static ResourceType getOriginType( final ActivityObject activityObject )
	{
		ResourceType originType = null;

		if ( null != activityObject && null != activityObject.getOrigin() && null != activityObject.getOrigin().getType() )
		{
			final String originTypeKey = activityObject.getOrigin().getType();

			originType = ResourceType.fromKey( originTypeKey );
		}

		return originType;
	}

	public static String getOriginName( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getOrigin() ) ? activityObject.getOrigin().getName() : null;
	}

	public static String getResultId( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getResult() ) ? activityObject.getResult().getId() : null;
	}

	public static Region getResultLocation( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getResult() ) ? getLocation( activityObject.getResult() ) : null;
	}

	public static String getOriginId( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getOrigin() ) ? activityObject.getOrigin().getId() : null;
	}

	/**
	 * Builds a Region only when latitude and longitude are both present; a location with only one
	 * coordinate yields null.
	 */
	public static Region getLocation( final BaseActivityObject activityObject )
	{
		Region region = null;
		if ( null != activityObject && null != activityObject.getLocation()
				&& null != activityObject.getLocation().getLatitude()
				&& null != activityObject.getLocation().getLongitude() )
		{
			// Coordinates are narrowed from double to float to fit Region, keeping only about
			// seven significant digits.
			float lat = (float) activityObject.getLocation().getLatitude().doubleValue();
			float lng = (float) activityObject.getLocation().getLongitude().doubleValue();
			region = new Region();
			region.setLat( lat );
			region.setLng( lng );
			// The radius is optional: when present it is wrapped in a Distance in meters, and when
			// absent the region gets no radius at all.
			if ( null != activityObject.getLocation().getRadius())
			{
				float radius = ( null != activityObject.getLocation().getRadius() ) ?
						(float)activityObject.getLocation().getRadius().doubleValue() : 0.0f;
				Distance distance = new Distance();
				distance.setBaseValue( radius );
				distance.setBaseDistanceUnit( DistanceUnit.METERS );
				region.setRadius( distance );
			}
		}

		return region;
	}

	public static String getLocationAddress( final BaseActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getLocation() ) ? activityObject.getLocation().getName() : null;
	}

	public static ObjectType getObjectType( final ActivityObject activityObject )
	{
		ObjectType objectType = null;

		if ( null != activityObject && null != activityObject.getObject() && null != activityObject.getObject().getType() )
		{
			final String objectTypeKey = activityObject.getObject().getType();

			objectType = ObjectType.fromKey( objectTypeKey );
		}

		return objectType;
	}

	public static String getObjectName( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getObject() ) ? activityObject.getObject().getName() : null;
	}

	/**
	 * Reads the localized summary of the object part, whereas getSummaryMapString reads the
	 * activity's own summary map.
	 */
	public static String getNameFromObjectSummaryMap( final Context context, final ActivityObject activityObject )
	{
		String name = null;

		if ( null != activityObject && null != activityObject.getObject() && null != activityObject.getObject().getSummaryMap() )
		{
			final Map<String, String> nameMap = activityObject.getObject().getSummaryMap();
			name = ActivityObjectUtils.getValueFromMap( context, nameMap );
		}

		return name;
	}

	public static Region getObjectLocation( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getObject() ) ? getLocation( activityObject.getObject() ) : null;
	}

	public static String getObjectId( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getObject() ) ? activityObject.getObject().getId() : null;
	}

	public static String getNameMapString( final Context context, final ActivityObject activityObject )
	{
		String name = null;

		if ( null != activityObject && null != activityObject.getNameMap() )
		{
			final Map<String, String> nameMap = activityObject.getNameMap();
			name = ActivityObjectUtils.getValueFromMap( context, nameMap );
		}

		return name;
	}

	public static String getSummaryMapString( final Context context, final ActivityObject activityObject )
	{
		String name = null;

		if ( null != activityObject && null != activityObject.getSummaryMap() )
		{
			final Map<String, String> nameMap = activityObject.getSummaryMap();
			name = ActivityObjectUtils.getValueFromMap( context, nameMap );
		}

		return name;
	}

	/**
	 * Picks the entry for the language of the context's configuration locale, then falls back to
	 * the US language code. Example: on a French device with the map {"en": "Trip ended"}, "fr" is
	 * absent, so "Trip ended" is returned; with neither key present the result is null. The
	 * context is used only when the map is non-null.
	 */
	public static String getValueFromMap( final Context context, final Map<String, String> map )
	{
		String name = null;

		if ( null != map )
		{
			final Locale defaultLocale = context.getResources().getConfiguration().locale;

			final String defaultLocaleLanguageCode = defaultLocale.getLanguage();
			if ( map.containsKey( defaultLocaleLanguageCode ) )
			{
				name = map.get( defaultLocaleLanguageCode );
			}
			else
			{
				// Locale.US.getLanguage() is "en", so the fallback matches the plain English
				// entry, not a region-specific one.
				final String usLanguageCode = Locale.US.getLanguage();
				if ( map.containsKey( usLanguageCode ) )
				{
					name = map.get( usLanguageCode );
				}
			}
		}

		return name;
	}

	/**
	 * A missing timestamp becomes 0, which getTimestamp passes on, so such entries sort after any
	 * entry with a positive timestamp in the descending comparator.
	 */
	public static long getPublishTimestamp( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getPublished() ) ? activityObject.getPublished() : 0;
	}

	public static long getStartTimestamp( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getStartTime() ) ? activityObject.getStartTime() : 0;
	}

	public static long getEndTimestamp( final ActivityObject activityObject )
	{
		return ( null != activityObject && null != activityObject.getEndTime() ) ? activityObject.getEndTime() : 0;
	}

	/**
	 * Service messages take the target's attributedTo name, removals take the origin and
	 * everything else takes the target. An origin or target name counts only when that part's type
	 * is VEHICLE, and any missing or empty name falls back to VehicleUtils.getDefaultVehicleName.
	 */
	public static String getVehicleName( final Context context, final ActivityObject activityObject )
	{
		String vehicleName = null;

		final ActivityStreamType activityStreamType = ActivityStreamType.fromActivityObject( context, activityObject );
		if ( ActivityStreamType.TMOBILE_SERVICE_MESSAGE == activityStreamType )
		{
			vehicleName = ActivityObjectUtils.getTargetAttributedToName( activityObject );
		}
		else
		{
			final ActivityObjectType activityObjectType = ActivityObjectUtils.getActivityType( activityObject );
			// A null activity type, for example an unknown key, follows the target branch, since
			// only REMOVE reads the origin.
			if ( ActivityObjectType.REMOVE != activityObjectType )
			{
				final ResourceType targetType = ActivityObjectUtils.getTargetType( activityObject );
				final String targetName = ActivityObjectUtils.getTargetName( activityObject );
				if ( ResourceType.VEHICLE == targetType && null != targetName )
				{
					vehicleName = targetName;
				}
				else
				{
					vehicleName = VehicleUtils.getDefaultVehicleName( context );
				}
			}
			else // ActivityObjectType.REMOVE
			{
				final ResourceType originType = ActivityObjectUtils.getOriginType( activityObject );
				final String originName = ActivityObjectUtils.getOriginName( activityObject );
				if ( ResourceType.VEHICLE == originType && null != originName )
				{
					vehicleName = originName;
				}
				else
				{
					vehicleName = VehicleUtils.getDefaultVehicleName( context );
				}
			}
		}

		// Covers the attributedTo path, which has no fallback of its own, and a name that is
		// present but empty.
		if ( TextUtils.isEmpty( vehicleName ) )
		{
			vehicleName = VehicleUtils.getDefaultVehicleName( context );
		}

		return vehicleName;
	}

	/**
	 * Unlike getVehicleName, the id is taken without checking that the part is a vehicle and has
	 * no default, so the result may be null; CAR_ADDED reads the origin id, as removals do.
	 */
	public static String getVehicleId( final Context context, final ActivityObject activityObject )
	{
		String vehicleId = null;

		final ActivityStreamType activityStreamType = ActivityStreamType.fromActivityObject( context, activityObject );
		if ( ActivityStreamType.TMOBILE_SERVICE_MESSAGE == activityStreamType )
		{
			vehicleId = ActivityObjectUtils.getTargetAttributedToId( activityObject );
		}
		else if ( ActivityStreamType.CAR_ADDED == activityStreamType )
		{
			vehicleId = ActivityObjectUtils.getOriginId( activityObject );
		}
		else
		{
			final ActivityObjectType activityObjectType = ActivityObjectUtils.getActivityType( activityObject );
			if ( ActivityObjectType.REMOVE != activityObjectType )
			{
				vehicleId = ActivityObjectUtils.getTargetId( activityObject );
			}
			else // ActivityObjectType.REMOVE
			{
				vehicleId = ActivityObjectUtils.getOriginId( activityObject );
			}
		}

		return vehicleId;
	}

	public static long getTimestamp( final Context context, final ActivityObject activityObject )
	{
		long timestamp = 0;

		// Trip-ended entries are dated by end time, recalls and parking by publish time, and every
		// other known type by start time; an unrecognized stream type dates to 0.
		final ActivityStreamType activityStreamType = ActivityStreamType.fromActivityObject( context, activityObject );

		if ( null == activityStreamType )
		{
			// NOTE: unknown ActivityStreamType
			timestamp = 0;
		}
		else if ( ActivityStreamType.TRIP_ENDED == activityStreamType )
		{
			timestamp = ActivityObjectUtils.getEndTimestamp( activityObject );
		}
		else if ( ActivityStreamType.RECALL == activityStreamType || ActivityStreamType.PARKING == activityStreamType )
		{
			timestamp = ActivityObjectUtils.getPublishTimestamp( activityObject );
		}
		else
		{
			timestamp = ActivityObjectUtils.getStartTimestamp( activityObject );
		}

		return timestamp;
	}

	/**
	 * Trip-ended entries with a result and a target open the trip detail screen, with the result
	 * id as the trip id and the target id as the vehicle id. Every other case, including a trip
	 * with an empty id, goes to the notification detail screen. The notification flag is applied
	 * through ToolbarActivity.asNotification or passed to NotificationDetailActivity.
	 */
	public static Intent getDetailsIntent( final Context context, final ActivityObject activityObject, final boolean notification )
	{
		Intent intent = null;

		final ActivityStreamType activityStreamType = ActivityStreamType.fromActivityObject( context, activityObject );
		if ( ActivityStreamType.TRIP_ENDED == activityStreamType
				&& null != activityObject.getResult() && null != activityObject.getTarget() )
		{
			final String tripId = activityObject.getResult().getId();
			final String vehicleId = activityObject.getTarget().getId();
			// Goes through getVehicleName so the screen gets the same default-name fallback.
			final String vehicleName = ActivityObjectUtils.getVehicleName( context, activityObject );

			if ( !TextUtils.isEmpty( tripId ) && !TextUtils.isEmpty( vehicleId ) )
			{
				intent = TripDetailActivity.newIntent( context, tripId, vehicleId, vehicleName );
				if ( notification )
				{
					intent = ToolbarActivity.asNotification( intent );
				}
			}
		}

		// Also reached when the trip branch found an empty tripId or vehicleId, so those cases
		// still get an intent from NotificationDetailActivity.
		if ( null == intent )
		{
			intent = NotificationDetailActivity.newIntent( context, activityObject, notification );
		}

		return intent;
	}

	public static Image getIcon( final ActivityObject activityObject )
	{
		return ( null == activityObject ) ? null : activityObject.getIcon();
	}
}
