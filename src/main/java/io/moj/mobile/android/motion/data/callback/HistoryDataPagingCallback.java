/*
 * The same instance is enqueued again for each page, so compiledResult keeps growing across calls
 * until a stop condition hands it to the wrapped callback inside the last response. Subclasses
 * supply getNext to build the call for a given query.
 */
package io.moj.mobile.android.motion.data.callback;

import android.net.Uri;
import android.text.TextUtils;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.values.LinkInfo;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Follows the "before" parameter of each page's next link, collecting all results, and passes them
 * on to the wrapped callback once there is no further page. On failure, the collected data is dropped.
 */
public abstract class HistoryDataPagingCallback<U, T extends ListResponse<U>> implements Callback<T> {

    private static final String TAG = HistoryDataPagingCallback.class.getSimpleName();

    private Callback<T> wrapped;
    /**
     * This list is shared by every page request, because the same callback object is re-enqueued.
     * An instance therefore serves one paging run only.
     */
    private final List<U> compiledResult = new ArrayList<>();
    private Query prevQuery;

    public HistoryDataPagingCallback(Callback<T> wrapped, Query prevQuery) {
        this.wrapped = wrapped;
        this.prevQuery = prevQuery;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!response.isSuccessful() || response.body() == null) {
            callThrough(call, response);
            return;
        }

        ListResponse<U> data = response.body();
        List<U> results = data.getData();
        // An empty page ends paging. Its body is sent on carrying everything collected so far,
        // which may be empty.
        if (results == null || results.isEmpty()) {
            response.body().setData(compiledResult);
            callThrough(call, response);
            return;
        }

        // The current page is added before checking for a next link, so the last page is kept.
        compiledResult.addAll(results);

        LinkInfo links = data.getLinks();
        if (links == null || TextUtils.isEmpty(links.getNext())) {
            response.body().setData(compiledResult);
            callThrough(call, response);
            return;
        }

        // Only the before parameter of the next link is used. The rest of that URL is ignored.
        Uri nextUri = Uri.parse(links.getNext());
        String before = nextUri.getQueryParameter("before");
        // Stopping when before repeats the previous value prevents an endless loop on a server
        // that keeps returning the same cursor. An empty cursor also stops.
        if (TextUtils.isEmpty(before) || before.equals(prevQuery.get("before"))) {
            response.body().setData(compiledResult);
            callThrough(call, response);
            return;
        }

        // The query is updated with the new cursor, and the next call reuses this same callback.
        // Before "abc" leads to a request with before=abc, and its response comes back into this
        // method.
        getNext(prevQuery.before(before)).enqueue(this);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Pages collected before the failure are not passed on.
        Log.e(TAG, "Failure getting paged data for", t);
        if (wrapped != null) {
            wrapped.onFailure(call, t);
        }
    }

    public abstract Call<T> getNext(Query query);

    private void callThrough(Call<T> call, Response<T> response) {
        if (wrapped != null) {
            wrapped.onResponse(call, response);
        }
    }

}
