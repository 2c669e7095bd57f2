/*
 * Turns Play Services DetectedActivity type constants into fixed English labels and formats a
 * detection together with its confidence, for example "Walking: 85%".
 */
package io.moj.mobile.android.motion.util;

import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionUtils
{
	public static String getActivityString( final int detectedActivityType )
	{
		final String resource;

		switch ( detectedActivityType )
		{
			case DetectedActivity.ON_BICYCLE:
				resource = "On bicycle";
				break;
			case DetectedActivity.ON_FOOT:
				resource = "On foot";
				break;
			case DetectedActivity.RUNNING:
				resource = "Running";
				break;
			case DetectedActivity.WALKING:
				resource = "Walking";
				break;
			case DetectedActivity.IN_VEHICLE:
				resource = "In vehicle";
				break;
			case DetectedActivity.TILTING:
				resource = "Tilting";
				break;
			case DetectedActivity.STILL:
				resource = "Still";
				break;
			case DetectedActivity.UNKNOWN:
				resource = "Unknown";
				break;
			// Any value that is not one of the listed constants gets "Unidentified", a label kept
			// apart from the API's own UNKNOWN type.
			default:
				resource = "Unidentified";
				break;
		}

		return resource;
	}

	public static String toString( final DetectedActivity detectedActivity )
	{
		return getActivityString( detectedActivity.getType() ) + ": " + detectedActivity.getConfidence() + "%";
	}
}
