// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.auth;

/**
 * Provides the access token that signs each authenticated request.
 */
public interface Authenticator {
    AccessToken getAccessToken();

    void setAccessToken(AccessToken accessToken);

    void invalidateAccessToken(AccessToken accessToken);
}
