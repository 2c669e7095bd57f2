/*
 * Holds the outcome of one device-claim call together with the IMEI and onboarding flag it was
 * made with, so a later handler can act on it without the original request context.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import io.moj.java.sdk.model.Mojio;

import retrofit2.Call;
import retrofit2.Response;

public class ClaimMojioResult {

    protected Call<Mojio> call;
    protected Throwable exception;
    protected String imei;
    protected boolean isOnboarding;
    protected Response<Mojio> response;

    /**
     * fromResponse leaves exception null and fromFailure leaves response null; hasResponse checks
     * the response side to tell the two apart, and the private constructor keeps callers to these
     * two factories.
     */
    public static ClaimMojioResult fromResponse(Call<Mojio> call, Response<Mojio> response, String imei, boolean isOnboarding){
        return new ClaimMojioResult(call, response, null, imei, isOnboarding);
    }

    public static ClaimMojioResult fromFailure(Call<Mojio> call, Throwable exception, String imei, boolean isOnboarding){
        return new ClaimMojioResult(call, null, exception, imei, isOnboarding);
    }

    private ClaimMojioResult(Call<Mojio> call, Response<Mojio> response, Throwable exception, String imei, boolean isOnboarding) {
        this.call = call;
        this.response = response;
        this.exception = exception;
        this.imei = imei;
        this.isOnboarding = isOnboarding;
    }

    public boolean hasResponse(){
        return response != null;
    }

    public Call<Mojio> getCall(){
        return this.call;
    }

    public Throwable getException() {
        return exception;
    }

    public Response<Mojio> getResponse() {
        return response;
    }

    public String getImei() {
        return imei;
    }

    public boolean isOnboarding() {
        return isOnboarding;
    }
}
