package io.moj.mobile.android.motion.util;

import android.content.Intent;
import android.net.Uri;

public class SocialUtils {

    private SocialUtils() {
        // static utility class, not instantiable
    }

    /**
     * An intent for an email app, addressed to the given recipient with subject and body filled in.
     */
    public static Intent newEmailIntent(String subject, String body, String to) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }
}
