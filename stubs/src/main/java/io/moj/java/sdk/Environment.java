// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk;

/**
 * The base URLs of one deployment of the telematics cloud. API, push and web socket URLs end in
 * their version path (e.g. ".../v2") without a trailing slash.
 */
public interface Environment {
    String getAccountsUrl();

    String getPasswordRecoveryUrl();

    String getApiUrl();

    String getApiUrl(int version);

    String getPushUrl();

    String getPushUrl(int version);

    String getWsUrl();

    String getWsUrl(int version);

    String getMyMojioUrl();

    String getPrefix();
}
