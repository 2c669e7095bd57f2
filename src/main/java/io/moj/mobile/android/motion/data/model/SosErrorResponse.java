package io.moj.mobile.android.motion.data.model;

/**
 * Error body of the SOS services, read when the body is not a MessageResponse.
 */
public class SosErrorResponse {

    private String Error;

    public String getError() {
        return Error;
    }
}
