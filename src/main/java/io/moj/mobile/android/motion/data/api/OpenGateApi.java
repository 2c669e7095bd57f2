/*
 * Retrofit interface with one GET call that asks an external agent, addressed by gate id, to open
 * a gate.
 */
package io.moj.mobile.android.motion.data.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface OpenGateApi {

    @GET("https://agent.electricimp.com/{id}?action=opengate")
    Call<ResponseBody> withElectricimpGateid(@Path("id") String gateId);

}
