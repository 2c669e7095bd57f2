/*
 * Serves as the Android account authenticator, handing out stored access tokens and renewing them
 * with a refresh token when they are missing or expired. getAuthToken reads the cached token and
 * expiry from AccountManager and, if needed, calls the Mojio auth refresh endpoint synchronously.
 * A successful refresh is stored through AccountUtils. The returned bundle holds the token and its
 * expiry only when the token is valid. An unsuccessful refresh response clears the primary user
 * preference, and a network error leaves the result unauthenticated. Editing properties, adding
 * accounts, and confirming or updating credentials are unsupported and throw.
 */
package io.moj.mobile.android.motion.service.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import io.moj.java.sdk.auth.AccessToken;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.response.AuthResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.util.AccountUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class MojioAccountAuthenticator extends AbstractAccountAuthenticator {
	private static final String TAG = MojioAccountAuthenticator.class.getSimpleName();

	/**
	 * Keys for per-account user data in AccountManager. KEY_EXPIRES_TIMESTAMP and
	 * KEY_REFRESH_TOKEN are read here, and KEY_EXPIRES_TIMESTAMP also names the expiry in the
	 * returned bundle.
	 */
	public static final String KEY_ENVIRONMENT = "KEY_ENVIRONMENT";
    public static final String KEY_DATABASE_KEY = "KEY_DATABASE_KEY";
    public static final String KEY_EXPIRES_TIMESTAMP = "KEY_EXPIRES_TIMESTAMP";
	public static final String KEY_LOGIN_PHONE_NUMBER = "KEY_LOGIN_PHONE_NUMBER";
    public static final String KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN";


	private Context context;

	public MojioAccountAuthenticator(Context context){
		super(context);
		this.context = context;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		AccountManager am = AccountManager.get(context);
		String authToken = am.peekAuthToken(account, authTokenType);
		String expiresTimestamp = am.getUserData(account, KEY_EXPIRES_TIMESTAMP);
        // A missing or non-numeric stored expiry leaves 0, and isDigitsOnly also rejects negative
        // values. In that case isExpired reports the token as expired, so a cached token is never
        // returned with this 0.
        long expiresTimestampLong = 0;
        if(!TextUtils.isEmpty(expiresTimestamp) && TextUtils.isDigitsOnly(expiresTimestamp)) {
            expiresTimestampLong = Long.parseLong(expiresTimestamp);
        }

		// A cached token counts as valid only if it is present and its stored expiry is still in
		// the future. isExpired reads the expiry again and compares it with the current time.
		boolean hasValidAT = !TextUtils.isEmpty(authToken) && !isExpired(account);
        AccessToken at = null;

		// If they don't have a valid access token, refresh it if possible
		if(!hasValidAT){
			String refreshToken = am.getUserData(account, KEY_REFRESH_TOKEN);

			// Without a refresh token, no request is made and the result stays unauthenticated.
			if(!TextUtils.isEmpty(refreshToken)){
				String CLIENT_ID = "YOUR_CLIENT_ID";
				String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

				Log.i(TAG, "Access token expired, refreshing...");
				try {
                    // The time is taken before the request, so the new expiry is counted from when
                    // the refresh was sent. For example, sent at 1,000,000 with expiresIn 3600
                    // seconds gives 1,000,000 + 3,600,000 = 4,600,000.
                    long authTimestamp = TimeUtils.getCurrentLocalTime(context);
					Call<AuthResponse> call = App.getMojioClient().auth()
							.refresh("refresh_token", refreshToken, CLIENT_ID, CLIENT_SECRET);

					// execute runs the request synchronously on the calling thread.
					Response<AuthResponse> refreshResponse = call.execute();
					if(refreshResponse.isSuccessful()) {
						hasValidAT = true;
						AuthResponse authResponse = refreshResponse.body();
						authToken = authResponse.getAccessToken();
						expiresTimestampLong = authTimestamp + TimeUnit.SECONDS.toMillis(authResponse.getExpiresIn());

						// Store the new token for later use
						at = new AccessToken(authToken, authResponse.getRefreshToken(), expiresTimestampLong);
					} else {
						// If the refresh token is invalid, remove the user's primary ID.
						Log.d(TAG, "Removing User ID. This will prevent notifications and DndService from making server requests.");
						// This branch runs for every unsuccessful HTTP response, whatever its
						// status code.
						Preference.PRIMARY_USER.setValue(context, null);
					}
				} catch (IOException e) {
					// An IOException leaves hasValidAT false and at null, so nothing is stored and
					// the bundle carries no token.
					Log.e(TAG, "Error trying to refresh access token", e);
				}
			}
		}

        // Store the new token for later use
        if(at != null) {
            // at is only set after a successful refresh, so only a successful refresh writes
            // anything back.
            AccountUtils.storeAccessToken(context, account, at, App.getMojioClient().getEnvironment());
        }

        // Account name and type are always set. The token and its expiry are added only when
        // valid, so a caller detects failure by the missing KEY_AUTHTOKEN.
        Bundle authenticatorResult = new Bundle();
        authenticatorResult.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        authenticatorResult.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        if(hasValidAT){
        	authenticatorResult.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            authenticatorResult.putLong(KEY_EXPIRES_TIMESTAMP, expiresTimestampLong);
        }
		Log.d(TAG, "Returning authenticator result, authenticated: " + hasValidAT);
		return authenticatorResult;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return context.getString(R.string.authenticator_label);
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
		// Every requested feature is reported as unsupported.
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	private boolean isExpired(Account account){
		// Zero counts as expired, so a token whose expiry equals the current time gets refreshed.
		return getExpiresIn(account) <= 0;
	}

	/**
	 * Remaining time is the stored expiry minus now. For example, stored 5,000 and now 4,200 gives
	 * 800, so the token is still valid.
	 */
	private long getExpiresIn(Account account){
		AccountManager accountManager = AccountManager.get(context);
		String expiresTimestamp = accountManager.getUserData(account, KEY_EXPIRES_TIMESTAMP);

		// A missing or malformed expiry timestamp counts as expired
		long expiresIn = 0;
		if (!TextUtils.isEmpty(expiresTimestamp) && TextUtils.isDigitsOnly(expiresTimestamp)) {
			expiresIn = Long.parseLong(expiresTimestamp) - TimeUtils.getCurrentLocalTime(context);
		}

		return expiresIn;
	}
}
