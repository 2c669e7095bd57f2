/*
 * Turns a Retrofit response into a checked exception whose message joins the HTTP status code, the
 * status message and, when there is one, the error body text; a null response gives an empty
 * message.
 */
package io.moj.mobile.android.motion.util;

import io.moj.java.sdk.logging.Log;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class UnexpectedServerErrorException extends Exception {
    private static final String TAG = UnexpectedServerErrorException.class.getSimpleName();

    public UnexpectedServerErrorException(String message) {
        super(message);
    }

    public static UnexpectedServerErrorException fromResponse(Response response) {
        if (response == null) {
            return new UnexpectedServerErrorException("");
        }
        String message = response.code() + " - " + response.message();
        try {
            ResponseBody errorBody = response.errorBody();
            if (errorBody != null) {
                message += ": " + errorBody.string();
            }
        } catch (IOException e) {
            // A failed body read is only logged, so the exception still carries the code and
            // status part.
            Log.w(TAG, "Error parsing response body", e);
        }
        return new UnexpectedServerErrorException(message);
    }
}
