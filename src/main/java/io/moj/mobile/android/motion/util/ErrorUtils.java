/*
 * Turns failed Retrofit responses into app error information. A JSON error body is parsed into a
 * MessageResponse and converted to a ModelStateError. Model-state details are preferred over the
 * plain message. Callers can then get a string resource id from that error, falling back to a
 * default they supply.
 */
package io.moj.mobile.android.motion.util;

import android.support.annotation.StringRes;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.mobile.android.motion.data.model.ModelStateError;

import java.io.IOException;

import okhttp3.MediaType;

import retrofit2.Response;

public final class ErrorUtils {
    private static final String TAG = ErrorUtils.class.getSimpleName();

    private static final String MEDIA_TYPE_APPLICATION = "application";
    private static final String MEDIA_SUBTYPE_JSON = "json";

    private ErrorUtils() {

    }

    /**
     * Expects an unsuccessful response so that errorBody is present. string() reads the body
     * stream, so the body is parsed once here.
     */
    public static ModelStateError getModelStateError(final Gson gson, final Response response) {
        ModelStateError modelStateError = null;

        try {
            // Bodies of any other media type are not parsed and give null.
            if (ErrorUtils.isApplicationJsonResponse(response.errorBody().contentType())) {
                final MessageResponse errorResponse = gson.fromJson(response.errorBody().string(), MessageResponse.class);

                if (errorResponse != null) {
                    if (errorResponse.getModelState() != null) {
                        // Field-level model-state errors take priority over the top-level message
                        // when both are present.
                        modelStateError = ModelStateError.fromModelState(errorResponse.getModelState());
                    } else {
                        modelStateError = ModelStateError.fromError(errorResponse.getMessage());
                    }
                }
            }
        } catch (IOException | JsonSyntaxException ex) {
            // Read and parse failures are logged and produce null, so getErrorResId falls back to
            // its default.
            Log.e(TAG, "Error parsing error response", ex);
        }

        return modelStateError;
    }

    public static int getErrorResId(final Gson gson, final Response response, @StringRes final int defaultResId) {
        final ModelStateError modelStateError = getModelStateError(gson, response);
        return getErrorResId(modelStateError, defaultResId);
    }

    public static int getErrorResId(final ModelStateError modelStateError, @StringRes final int defaultResId) {
        return (modelStateError != null) ? modelStateError.getResId() : defaultResId;
    }

    /**
     * Compares only type and subtype: "application/json; charset=utf-8" matches, while "text/html"
     * and "application/problem+json" do not.
     */
    public static boolean isApplicationJsonResponse(final MediaType mediaType) {
        return (mediaType != null
                && ErrorUtils.MEDIA_TYPE_APPLICATION.equals(mediaType.type())
                && ErrorUtils.MEDIA_SUBTYPE_JSON.equals(mediaType.subtype()));
    }
}
