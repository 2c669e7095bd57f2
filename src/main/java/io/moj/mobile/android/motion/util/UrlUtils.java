/*
 * Opens web pages for the app by wrapping a URL, given directly or as a string resource, in a VIEW
 * intent and starting it from the caller's context. The terms-of-service URL is also read from
 * resources. A device with no app to handle the URL only logs a warning, so callers never see the
 * exception.
 */
package io.moj.mobile.android.motion.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.StringRes;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;

public class UrlUtils {

    private static final String TAG = UrlUtils.class.getSimpleName();

    private UrlUtils() {
        // static utility class, not instantiable
    }

    public static String getSignUpTermsOfServiceString(Context context) {
        return context.getString(R.string.sign_up_terms_url);
    }

    /**
     * Resolves the resource to its string, then takes the same path as the String overload.
     */
    public static void launch(Context context, @StringRes int urlResId) {
        launch(context, context.getString(urlResId));
    }

    /**
     * Opens the URL in the browser. Does nothing when no app can open it.
     */
    public static void launch(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires NEW_TASK when starting from a context that is not an activity, because
        // there is no task to start into; an activity keeps the page in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app to open " + url);
        }
    }
}
