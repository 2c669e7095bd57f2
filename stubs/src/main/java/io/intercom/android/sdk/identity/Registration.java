// Stand-in for the Intercom messaging SDK (served only as androidx builds): only the members this app calls; nothing is sent.
package io.intercom.android.sdk.identity;

public class Registration {
    private String userId;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }
}
