// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.auth;

/**
 * Told when an authenticated request is answered 401, after its token was invalidated.
 */
public interface OnAccessTokenExpiredListener {
    void onAccessTokenExpired();
}
