// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.auth;

/**
 * The OAuth client credentials of the app.
 */
public class Client {

    private final String id;
    private final String secret;

    public Client(String id, String secret) {
        this.id = id;
        this.secret = secret;
    }

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }
}
