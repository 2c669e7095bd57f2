/*
 * Retrofit interface for the parking backend. It searches for available parking near a point
 * within a time window, then creates, extends, deletes and fetches reservations. Upcoming and past
 * reservations are listed through separate endpoints.
 */
package io.moj.mobile.android.motion.data.api;

import io.moj.java.sdk.model.response.DataResponse;
import io.moj.mobile.android.motion.data.model.parking.ParkingExtendReservationRequest;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.data.model.parking.ParkingReservationRequest;
import io.moj.mobile.android.motion.data.model.parking.PastParkingReservation;
import io.moj.mobile.android.motion.data.model.parking.UpcomingParkingReservation;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ParkingApi {

    /**
     * The start and end times are sent as query strings exactly as the caller formats them. The
     * radius is sent as a whole number.
     */
    @GET("v2/parking/availability")
    Call<DataResponse<ParkingPop>> getParkingPops(
        @Query("latitude") double latitude,
        @Query("longitude") double longitude,
        @Query("radius") int radiusKm,
        @Query("startTime") String startTime,
        @Query("endTime") String endTime,
        @Query("top") int top);

    /**
     * The request body is serialized as the new reservation, and the server's reply is parsed as
     * an upcoming reservation.
     */
    @POST("v2/parking/reservations")
    Call<UpcomingParkingReservation> makeReservation(
            @Body ParkingReservationRequest parkingReservationRequest);

    /**
     * Extends the reservation identified by id. The extend request travels in the PUT body.
     */
    @PUT("v2/parking/reservations/{id}")
    Call<UpcomingParkingReservation> extendReservation(
        @Path("id") String id,
        @Body ParkingExtendReservationRequest extendRequest);

    @DELETE("v2/parking/reservations/{id}")
    Call<Void> deleteReservation(@Path("id") String id);

    /**
     * Each map entry becomes one query parameter, so the caller decides paging and filtering keys.
     */
    @GET("v2/parking/reservations/upcoming")
    Call<DataResponse<UpcomingParkingReservation>> getUpcomingParkingReservations(@QueryMap Map<String, String> options);

    @GET("v2/parking/reservations/past")
    Call<DataResponse<PastParkingReservation>> getPastParkingReservations(@QueryMap Map<String, String> options);

    /**
     * This uses the same path as getPastParkingReservation. The two differ only in the model that
     * Retrofit parses the body into, so the caller must know which kind of reservation the id
     * belongs to.
     */
    @GET("v2/parking/reservations/{id}")
    Call<UpcomingParkingReservation> getUpcomingParkingReservation(@Path("id") String id);

    @GET("v2/parking/reservations/{id}")
    Call<PastParkingReservation> getPastParkingReservation(@Path("id") String id);
}
