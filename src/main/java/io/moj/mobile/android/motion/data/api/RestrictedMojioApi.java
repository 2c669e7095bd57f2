/*
 * Retrofit interface with one call that deletes a user account, using an authorization value
 * supplied by the caller.
 */
package io.moj.mobile.android.motion.data.api;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RestrictedMojioApi {

    /**
     * The caller passes the full Authorization header value for each call. The permanent flag is
     * sent as a query parameter.
     */
    @DELETE("users/{id}")
    @Headers("Content-Type: application/json")
    Call<Void> deleteAccount(@Path("id") String id,
                             @Header("Authorization") String token,
                             @Query("permanent") boolean permanent);

}
