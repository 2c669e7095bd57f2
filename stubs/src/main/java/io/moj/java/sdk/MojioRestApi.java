// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk;

import io.moj.java.sdk.model.Geofence;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.VehicleMeasure;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.response.TransactionResponse;
import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.java.sdk.model.stream.Settings;
import io.moj.java.sdk.model.values.Aggregate;
import io.moj.java.sdk.model.values.DeviceConfiguration;
import io.moj.java.sdk.model.values.DiagnosticCode;
import io.moj.java.sdk.model.values.DtcStatusUpdate;
import io.moj.java.sdk.model.values.Email;
import io.moj.java.sdk.model.values.NextServiceSchedule;
import io.moj.java.sdk.model.values.PhoneNumber;
import io.moj.java.sdk.model.values.Polyline;
import io.moj.java.sdk.model.values.ServiceScheduleList;
import io.moj.java.sdk.model.values.VehicleStatistics;
import io.moj.java.sdk.model.values.VinDetails;
import io.moj.java.sdk.model.values.WifiRadio;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * The REST API (MojioClient.rest()), relative to Environment.getApiUrl(). List methods take a
 * Query as their query parameters.
 */
public interface MojioRestApi {

    // Users

    @GET("me")
    Call<User> getUser();

    @GET("users/{id}")
    Call<User> getUser(@Path("id") String userId);

    @PUT("users/{id}")
    Call<User> updateUser(@Path("id") String userId, @Body User user);

    @PUT("users/{id}/phonenumbers/{phone}")
    Call<PhoneNumber> addUpdatePhone(@Path("id") String userId, @Path("phone") String phoneNumber,
                                     @retrofit2.http.Query("sendVerification") boolean sendVerification);

    @DELETE("users/{id}/phonenumbers/{phone}")
    Call<MessageResponse> deletePhone(@Path("id") String userId, @Path("phone") String phoneNumber);

    @PUT("users/{id}/phonenumbers/{phone}/verify")
    Call<PhoneNumber> verifyPin(@Path("id") String userId, @Path("phone") String phoneNumber,
                                @retrofit2.http.Query("pin") String pin);

    @PUT("users/{id}/emails/{email}")
    Call<Email> updateEmail(@Path("id") String userId, @Path("email") String address);

    @DELETE("users/{id}/emails/{email}")
    Call<MessageResponse> deleteEmail(@Path("id") String userId, @Path("email") String address);

    @GET("activities")
    Call<ListResponse<ActivityObject>> getUserActivityStream(@QueryMap Map<String, String> query);

    // Mojios (devices)

    @GET("mojios")
    Call<ListResponse<Mojio>> getMojios(@QueryMap Map<String, String> query);

    @GET("mojios/{id}")
    Call<Mojio> getMojio(@Path("id") String mojioId);

    /**
     * Claims the device by the IMEI of the given Mojio.
     */
    @POST("mojios")
    Call<Mojio> claimMojio(@Body Mojio mojio);

    @DELETE("mojios/{id}")
    Call<Mojio> unclaimMojio(@Path("id") String mojioId);

    @PUT("mojios/{id}/wifiradio")
    Call<TransactionResponse> updateMojioWifi(@Path("id") String mojioId, @Body WifiRadio wifiRadio);

    @GET("mojios/{id}/configuration")
    Call<DeviceConfiguration> getDeviceConfiguration(@Path("id") String mojioId);

    @PUT("mojios/{id}/configuration")
    Call<TransactionResponse> updateDeviceConfiguration(@Path("id") String mojioId,
                                                        @Body DeviceConfiguration configuration);

    // Vehicles

    @GET("vehicles")
    Call<ListResponse<Vehicle>> getVehicleList(@QueryMap Map<String, String> query);

    /**
     * getVehicleList, untyped because the app reads it through callbacks of ListResponse<Vehicle>
     * and of Vehicle.
     */
    @SuppressWarnings("rawtypes")
    default Call getVehicles(Query query) {
        return getVehicleList(query);
    }

    @GET("vehicles/{id}")
    Call<Vehicle> getVehicle(@Path("id") String vehicleId);

    @PUT("vehicles/{id}")
    Call<Vehicle> updateVehicle(@Path("id") String vehicleId, @Body Vehicle vehicle);

    @DELETE("vehicles/{id}")
    Call<MessageResponse> deleteVehicle(@Path("id") String vehicleId);

    /**
     * Merges the vehicle sourceId into vehicleId, which remains.
     */
    @PUT("vehicles/{id}/merge/{sourceId}")
    Call<MessageResponse> mergeVehicle(@Path("sourceId") String sourceId, @Path("id") String vehicleId);

    @GET("vehicles/{id}/states/{timestamp}")
    Call<VehicleMeasure> getVehicleState(@Path("id") String vehicleId, @Path("timestamp") String timestamp);

    @GET("vehicles/{id}/vindetails")
    Call<VinDetails> getVehicleVinDetails(@Path("id") String vehicleId);

    @GET("vehicles/{id}/serviceschedule/next")
    Call<NextServiceSchedule> getNextServiceSchedule(@Path("id") String vehicleId);

    @GET("vehicles/{id}/serviceschedule")
    Call<ServiceScheduleList> getServiceSchedule(@Path("id") String vehicleId);

    @GET("vehicles/{id}/statistics")
    Call<VehicleStatistics> getStatistics(@Path("id") String vehicleId);

    @GET("vehicles/{id}/aggregates/{measure}")
    Call<ListResponse<Aggregate>> getAggregate(@Path("id") String vehicleId, @Path("measure") String measure,
                                               @QueryMap Map<String, String> query);

    @PUT("vehicles/{id}/dtcs/{code}")
    Call<DiagnosticCode> updateDtc(@Path("id") String vehicleId, @Path("code") String code,
                                   @Body DtcStatusUpdate statusUpdate);

    @GET("vehicles/{id}/activities/settings")
    Call<Settings> getVehicleActivitySettings(@Path("id") String vehicleId);

    @PUT("vehicles/{id}/activities/settings")
    Call<MessageResponse> updateVehicleActivitySettings(@Path("id") String vehicleId, @Body Settings settings);

    // Trips

    @GET("vehicles/{id}/trips")
    Call<ListResponse<Trip>> getVehicleTrips(@Path("id") String vehicleId, @QueryMap Map<String, String> query);

    @GET("vehicles/{id}/trips/{tripId}")
    Call<Trip> getVehicleTrip(@Path("id") String vehicleId, @Path("tripId") String tripId);

    @GET("vehicles/{id}/trips/{tripId}/polyline")
    Call<Polyline> getTripPolyline(@Path("id") String vehicleId, @Path("tripId") String tripId);

    /**
     * Tags the entity; "resource" is a Resource path such as "trips".
     */
    @PUT("{resource}/{id}/tags/{tag}")
    Call<MessageResponse> addTag(@Path("resource") String resource, @Path("id") String id, @Path("tag") String tag);

    @DELETE("{resource}/{id}/tags/{tag}")
    Call<MessageResponse> deleteTag(@Path("resource") String resource, @Path("id") String id, @Path("tag") String tag);

    // Geofences

    @GET("geofences")
    Call<ListResponse<Geofence>> getGeofences(@QueryMap Map<String, String> query);

    @POST("geofences")
    Call<Geofence> createGeofence(@Body Geofence geofence);

    @PUT("geofences/{id}")
    Call<Geofence> updateGeofence(@Path("id") String geofenceId, @Body Geofence geofence);

    @DELETE("geofences/{id}")
    Call<MessageResponse> deleteGeofence(@Path("id") String geofenceId);
}
