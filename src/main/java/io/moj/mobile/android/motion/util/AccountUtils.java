/*
 * Reads and writes per-account data in the Android AccountManager: an access token with its
 * refresh token, expiry and environment, plus a database key, all stored under fixed string keys.
 * storeDatabaseKey reads the current key through getDatabaseKey first, so a key stays in place
 * until it is cleared with null.
 */
package io.moj.mobile.android.motion.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.annotation.NonNull;

import io.moj.java.sdk.Environment;
import io.moj.java.sdk.auth.AccessToken;
import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;

public final class AccountUtils
{
	private static final String TAG = AccountUtils.class.getSimpleName();

	private AccountUtils() {}

	/**
	 * Both null counts as a match; otherwise both must be non-null with equal name and equal type,
	 * so a null and a non-null account never match.
	 */
	public static boolean areAccountsEqual( final Account accountOne, final Account accountTwo )
	{
		if ( null == accountOne )
		{
			return ( null == accountTwo );
		}
		else
		{
			return null != accountTwo && accountOne.name.equals( accountTwo.name )
					&& accountOne.type.equals( accountTwo.type );
		}
	}

	public static String getMojioAccountType( @NonNull final Context context )
	{
		return context.getString( R.string.authenticator_type );
	}

	public static void storeAccessToken( final Context context, final Account account, final AccessToken accessToken, final Environment environment )
	{
		final AccountManager accountManager = AccountManager.get( context );

		// The account's own type is used as the auth token type, so the token has to be read back
		// with account.type.
		accountManager.setAuthToken( account,
				account.type,
				accessToken.getAccessToken() );
		accountManager.setUserData( account,
				"KEY_REFRESH_TOKEN",
				accessToken.getRefreshToken() );
		// User data holds only strings, so the expiry timestamp is stored as decimal text and must
		// be parsed back into a number.
		accountManager.setUserData( account,
				"KEY_EXPIRES_TIMESTAMP",
				String.valueOf( accessToken.getExpirationTimestamp() ) );
		accountManager.setUserData( account,
				"KEY_ENVIRONMENT",
				EnvironmentUtils.getKey( environment ) );
	}

	public static void storeDatabaseKey( final Context context, final Account account, final String databaseKey )
	{
		if ( null != context && null != account )
		{
			final String existingKey = getDatabaseKey( context, account );

			// Writes only when clearing (null, which AccountManager treats as removing the value)
			// or when no key is stored yet, so a non-null key never replaces an existing one.
			if ( null == databaseKey || null == existingKey )
			{
				Log.d( TAG, "New Database Key stored" );
				final AccountManager accountManager = AccountManager.get( context );

				accountManager.setUserData( account,
						"KEY_DATABASE_KEY",
						databaseKey );
			}
		}
	}

	public static String getDatabaseKey( final Context context, final Account account )
	{
		if ( null != context && null != account )
		{
			final AccountManager accountManager = AccountManager.get( context );

			return accountManager.getUserData( account,
					"KEY_DATABASE_KEY" );
		}

		return null;
	}
}
