// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk;

import io.moj.java.sdk.model.push.Observer;
import io.moj.java.sdk.model.response.MessageResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Push observers (MojioClient.push()), relative to Environment.getPushUrl(). "resource" is a
 * Resource path such as "vehicles".
 */
public interface MojioPushApi {

    @PUT("{resource}/{id}/observers/{key}")
    Call<Observer> updateObserver(@Path("resource") String resource, @Path("id") String id,
                                  @Path("key") String key, @Body Observer observer);

    @PUT("{resource}/observers/{key}")
    Call<Observer> updateObserver(@Path("resource") String resource, @Path("key") String key,
                                  @Body Observer observer);

    @DELETE("{resource}/{id}/observers/{key}")
    Call<MessageResponse> deleteObserver(@Path("resource") String resource, @Path("id") String id,
                                         @Path("key") String key);

    /**
     * Deletes this transport from every observer of the user.
     */
    @DELETE("transports/{identifier}")
    Call<MessageResponse> deleteTransports(@Path("identifier") String identifier);
}
