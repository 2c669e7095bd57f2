/*
 * Retrofit interface for SOS features. It manages emergency contacts, reads and saves the SOS
 * message, and sends an SOS alert for a vehicle.
 */
package io.moj.mobile.android.motion.data.api;

import io.moj.mobile.android.motion.data.model.SosContact;
import io.moj.mobile.android.motion.data.model.SosMessage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ServicesApi {

    /**
     * The contact list comes back as a bare JSON array, not wrapped in a list response, so it is
     * parsed as an array.
     */
    @GET("v2/sos/contacts")
    Call<SosContact[]> getSosContacts();

    @GET("v2/sos/contacts/{id}")
    Call<SosContact> getSosContact(@Path("id") String id);

    @POST("v2/sos/contacts")
    Call<SosContact> saveSosContact(@Body SosContact sosContact);

    @PUT("v2/sos/contacts/{id}")
    Call<SosContact> updateSosContact(@Path("id") String id, @Body SosContact sosContact);

    @DELETE("v2/sos/contacts/{id}")
    Call<Void> deleteSosContact(@Path("id") String id);

    /**
     * This is a single message object, even though the method name is plural.
     */
    @GET("v2/sos/message")
    Call<SosMessage> getSosMessages();

    @POST("v2/sos/message")
    Call<SosMessage> saveSosMessage(@Body SosMessage sosMessage);

    /**
     * Sends an SOS alert for the vehicle identified by id. The POST has no body, and Void means
     * only the status code is checked.
     */
    @POST("v2/sos/alert/vehicle/{id}")
    Call<Void> sendSos(@Path("id") String id);

}
