package io.moj.mobile.android.motion.util;

import android.util.Base64;

public final class AuthUtils
{
	public static String encodeForBasicAuthentication( final String userName, final String password )
	{
		final String userNameAndPassword = userName + ":" + password;
		final byte[] data = userNameAndPassword.getBytes();
		// The encoding uses the standard Base64 alphabet without line breaks, so the header value
		// stays on one line.
		return "Basic " + Base64.encodeToString( data, Base64.NO_WRAP );
	}
}
