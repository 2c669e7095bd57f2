// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * An OAuth 2 token response (or its error); ExpiresIn is in seconds.
 */
public class AuthResponse {
    @SerializedName("access_token")
    private String AccessToken;
    @SerializedName("refresh_token")
    private String RefreshToken;
    @SerializedName("expires_in")
    private Long ExpiresIn;
    @SerializedName("error")
    private String Error;

    public String getAccessToken() {
        return AccessToken;
    }

    public String getRefreshToken() {
        return RefreshToken;
    }

    public Long getExpiresIn() {
        return ExpiresIn;
    }

    public String getError() {
        return Error;
    }
}
