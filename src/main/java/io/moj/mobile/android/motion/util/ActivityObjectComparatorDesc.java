/*
 * Orders activity objects newest first by the timestamp that ActivityObjectUtils.getTimestamp
 * picks for each one, and places null objects after all non-null ones.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;

import io.moj.java.sdk.model.stream.ActivityObject;

import java.util.Comparator;

public class ActivityObjectComparatorDesc
		implements Comparator<ActivityObject>
{
	private Context context;

	public ActivityObjectComparatorDesc( final Context context )
	{
		this.context = context;
	}

	@Override
	public int compare( final ActivityObject lhs, final ActivityObject rhs )
	{
		if ( null == lhs && null == rhs )
		{
			return 0;
		}
		if ( null == lhs )
		{
			return 1;
		}
		else if ( null == rhs )
		{
			return -1;
		}

		final long lhsTimestamp = ActivityObjectUtils.getTimestamp( this.context, lhs );
		final long rhsTimestamp = ActivityObjectUtils.getTimestamp( this.context, rhs );

		if ( lhsTimestamp == rhsTimestamp )
		{
			return 0;
		}
		else
		{
			// Comparing the values instead of subtracting them keeps the long difference from
			// overflowing an int; the later timestamp returns -1 and so sorts first.
			return ( lhsTimestamp < rhsTimestamp ) ? 1 : -1;
		}
	}
}
