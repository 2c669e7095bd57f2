// Stand-in for the Intercom messaging SDK (served only as androidx builds): only the members this app calls; nothing is sent.
package io.intercom.android.sdk.push;

import android.app.Application;
import android.os.Bundle;

public class IntercomPushClient {

    /**
     * No message here comes from Intercom.
     */
    public boolean isIntercomPush(Bundle message) {
        return false;
    }

    public void handlePush(Application application, Bundle message) {
    }

    public void sendTokenToIntercom(Application application, String token) {
    }
}
