/*
 * Maps a failed device-claim response to a known error by searching the response body text for
 * each constant's message, and falls back to OTHER.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import io.moj.java.sdk.logging.Log;

import java.io.IOException;

import okhttp3.ResponseBody;

public enum  ClaimMojioError {
    CLAIMED_BY_USER("You have already claimed this device."),
    CLAIMED_BY_OTHER_USER("The device has already been claimed."),
    IMEI_NOT_PROVISIONED("IMEI is not associated with this tenant."),
    INVALID_IMEI("Invalid IMEI, please verify it was entered correctly."),
    OTHER(null);

    private static final String TAG = ClaimMojioError.class.getSimpleName();

    private final String message;

    ClaimMojioError(String message) {
        this.message = message;
    }

    /**
     * Reads the whole body with string(), which OkHttp allows only once, then returns the first
     * constant in declaration order whose message appears in the text. OTHER has no message, so it
     * is reached only as the fallback, which also covers a null body or a read error.
     */
    public static ClaimMojioError fromResponseBody(ResponseBody errorBody) {
        if(errorBody != null) {
            try {
                final String errorMessage = errorBody.string();
                for (ClaimMojioError error : values()) {
                    if (error.message != null && errorMessage.contains(error.message)) {
                        return error;
                    }
                }
            } catch (IOException exception) {
                Log.w(TAG, "Error parsing error body", exception);
            }
        }
        return OTHER;
    }
}
