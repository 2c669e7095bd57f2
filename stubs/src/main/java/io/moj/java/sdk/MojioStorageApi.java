// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk;

import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.model.values.StorageEntry;

import java.util.Collections;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Key/value storage of a resource (MojioClient.storage()), relative to Environment.getApiUrl().
 * Values are strings, sent and answered as JSON string literals.
 */
public interface MojioStorageApi {

    @GET("{resource}/{id}/storage")
    Call<DataResponse<StorageEntry>> getStorage(@Path("resource") String resource, @Path("id") String id,
                                                @QueryMap Map<String, Integer> query);

    /**
     * All entries, as DataResponse<StorageEntry>; untyped because the app reads it through
     * callbacks of either type.
     */
    @SuppressWarnings("rawtypes")
    default Call getStorage(String resource, String id) {
        return getStorage(resource, id, Collections.<String, Integer>emptyMap());
    }

    @GET("{resource}/{id}/storage/{key}")
    Call<String> getStorageValue(@Path("resource") String resource, @Path("id") String id,
                                 @Path("key") String key);

    @PUT("{resource}/{id}/storage/{key}")
    Call<String> updateStorage(@Path("resource") String resource, @Path("id") String id,
                               @Path("key") String key, @Body String value);

    @DELETE("{resource}/{id}/storage/{key}")
    Call<String> deleteStorage(@Path("resource") String resource, @Path("id") String id,
                               @Path("key") String key);
}
