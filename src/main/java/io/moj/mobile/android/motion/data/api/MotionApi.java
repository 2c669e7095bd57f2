package io.moj.mobile.android.motion.data.api;

import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.mobile.android.motion.data.model.TripExport;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * App-specific calls on the API host, authenticated by the shared client.
 */
public interface MotionApi {

    @POST("v2/trips/export")
    Call<MessageResponse> exportTrips(@Body TripExport tripExport);

}
