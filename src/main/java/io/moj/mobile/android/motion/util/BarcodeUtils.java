/*
 * Validates a scanned IMEI: the input is trimmed, must be exactly 15 characters and, unless it
 * matches a debug pattern, must pass the Luhn check. Failures throw ParseException subclasses
 * whose location is the length or the offending digit position.
 */
package io.moj.mobile.android.motion.util;

import android.text.TextUtils;

import java.text.ParseException;

public final class BarcodeUtils
{
	public static final int IMEI_LENGTH = 15;

	private static final String IMEI_DEBUG_FORMAT = "999\\d{12}|123456789012345";

	private BarcodeUtils() {}

	public static String parseIMEI( String imei ) throws InvalidLengthException, CheckDigitException
	{
		if ( TextUtils.isEmpty( imei ) )
		{
			imei = "";
		}
		else
		{
			imei = imei.trim();
		}

		if ( IMEI_LENGTH != imei.length() )
		{
			throw new InvalidLengthException( "IMEI '" + imei + "' must be " + IMEI_LENGTH + " digits " + imei.length(), imei.length() );
		}

		// Strings matching the debug pattern (999 followed by twelve digits, or one fixed value)
		// skip the per-digit check and the checksum entirely.
		if ( !imei.matches( IMEI_DEBUG_FORMAT ) )
		{
			int sum = 0;
			for ( int position = imei.length() - 1; position >= 0; position-- )
			{
				int value = Character.getNumericValue( imei.charAt( position ) );
				// Character.getNumericValue returns -1 for most non-digits and values above 9 for
				// letters, so both are rejected along with their index.
				if ( value < 0 || value > 9 )
				{
					throw new CheckDigitException( "Check digit for '" + imei + "' is not valid", position );
				}

				// Doubles each digit at an odd index, which is every second digit moving left from
				// the check digit at index 14. Example: 7 doubles to 14, and 1 + 4 gives 5; 4
				// doubles to 8 and stays 8.
				if ( position % 2 == 1 )
				{
					value *= 2;
					int tens = value >= 10 ? 1 : 0;
					int ones = value % 10;
					value = tens + ones;
				}

				sum += value;
			}

			if ( sum % 10 != 0 )
			{
				throw new CheckDigitException( "Check digit for '" + imei + "' is not valid", imei.length() - 1 );
			}
		}

		return imei;
	}

	public static class InvalidLengthException
			extends ParseException
	{
		public InvalidLengthException( final String detailMessage, final int location )
		{
			super( detailMessage, location );
		}
	}

	public static class CheckDigitException
			extends ParseException
	{
		public CheckDigitException( final String detailMessage, final int location )
		{
			super( detailMessage, location );
		}
	}
}
