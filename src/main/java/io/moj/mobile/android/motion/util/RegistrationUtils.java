/*
 * Turns the error body of a failed Retrofit call into a RegistrationResponse using the app's Gson
 * instance. It returns null when there is no response or error body, or when reading or parsing
 * fails; failures are logged.
 */
package io.moj.mobile.android.motion.util;

import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.response.RegistrationResponse;
import io.moj.mobile.android.motion.App;

import java.io.IOException;

import retrofit2.Response;

public class RegistrationUtils {

    private static final String TAG = RegistrationUtils.class.getSimpleName();

    public static RegistrationResponse buildResponse(Response response) {
        RegistrationResponse result = null;
        if (response != null && response.errorBody() != null) {
            try {
                result =
                    App.getGson().fromJson(response.errorBody().string(), RegistrationResponse.class);
            } catch (IOException | JsonSyntaxException e) {
                Log.e(TAG, "Error parsing response error body", e);
            }
        }
        return result;
    }

}
