package io.moj.mobile.android.motion.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth-style error body returned by the accounts server when a sign in is refused.
 */
public class IdentityError {

    @SerializedName("error_description")
    private String errorDescription;

    public String getErrorDescription() {
        return errorDescription;
    }
}
