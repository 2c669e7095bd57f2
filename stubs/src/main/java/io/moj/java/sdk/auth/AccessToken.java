// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.auth;

/**
 * An OAuth access token with its optional refresh token and its expiry in epoch milliseconds.
 */
public class AccessToken {

    private final String accessToken;
    private final String refreshToken;
    private final long expirationTimestamp;

    public AccessToken(String accessToken, long expirationTimestamp) {
        this(accessToken, null, expirationTimestamp);
    }

    public AccessToken(String accessToken, String refreshToken, long expirationTimestamp) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expirationTimestamp = expirationTimestamp;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccessToken)) {
            return false;
        }
        AccessToken other = (AccessToken) o;
        return expirationTimestamp == other.expirationTimestamp
                && (accessToken == null ? other.accessToken == null : accessToken.equals(other.accessToken))
                && (refreshToken == null ? other.refreshToken == null : refreshToken.equals(other.refreshToken));
    }

    @Override
    public int hashCode() {
        return accessToken == null ? 0 : accessToken.hashCode();
    }
}
