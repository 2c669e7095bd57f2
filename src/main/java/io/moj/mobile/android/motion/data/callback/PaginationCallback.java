/*
 * Each page gets a new PaginationCallback. It carries a copy of the results so far and the same
 * Query object, which buildQueryParams mutates before every step. The anonymous subclass created
 * in callNextPage sends getNext back to the first instance, so the subclass's request logic serves
 * every page. Paging stops on an empty page or when the query has no skip. The final list then
 * replaces the data of the last response.
 */
package io.moj.mobile.android.motion.data.callback;

import android.text.TextUtils;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.response.ListResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Requests page after page by advancing "skip" by "top", collecting all results, and passes them
 * on to the wrapped callback once a page comes back empty. On failure, the collected data is dropped.
 */
public abstract class PaginationCallback<U, T extends ListResponse<U>> implements Callback<T> {

    private static final String TAG = HistoryDataPagingCallback.class.getSimpleName();

    private Callback<T> wrapped;
    /**
     * This is null for the first page. Later pages receive a list built by compileData.
     */
    private List<U> compiledResult;
    private Query prevQuery;

    public PaginationCallback(Query prevQuery) {
        this(null, prevQuery);
    }

    public PaginationCallback(Callback<T> wrapped, Query prevQuery) {
        this(wrapped, null, prevQuery);
    }

    /**
     * Used by callNextPage to carry the results and the query forward to the next page.
     */
    public PaginationCallback(Callback<T> wrapped, List<U> compiledResult, Query prevQuery) {
        this.wrapped = wrapped;
        this.compiledResult = compiledResult;
        this.prevQuery = prevQuery;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!response.isSuccessful() || response.body() == null) {
            callThrough(call, response);
            return;
        }

        ListResponse<U> data = response.body();
        // compileData returns a new list, so the list handed in from the previous page is never
        // modified.
        List<U> compiledList = compileData(data.getData());
        // This rewrites prevQuery in place. After clear, only top and skip are set again, so any
        // other parameters are absent from later requests.
        Query params = buildQueryParams(prevQuery);
        if (shouldStopRecursion(data, params)) {
            response.body().setData(compiledList);
            callThrough(call, response);
        } else {
            // The same Query serves as the request for the next page and as the prevQuery of the
            // next callback.
            callNextPage(params, compiledList, params);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.e(TAG, "Failure getting paged data for", t);
        if (wrapped != null) {
            wrapped.onFailure(call, t);
        }
    }

    private void callNextPage(Query params, List<U> compiledList, Query query) {
        // Delegating through the outer instance keeps every callback in the chain using the
        // getNext of the subclass that started it.
        getNext(params).enqueue(new PaginationCallback<U, T>(wrapped, compiledList, query) {
            @Override
            public Call<T> getNext(Query query) {
                return PaginationCallback.this.getNext(query);
            }
        });
    }

    public abstract Call<T> getNext(Query query);

    private void callThrough(Call<T> call, Response<T> response) {
        if (wrapped != null) {
            wrapped.onResponse(call, response);
        }
    }

    /**
     * A query that cleared to empty, or one without skip, stops paging. This is the case when top
     * was missing, zero or unparseable.
     */
    private boolean shouldStopRecursion(ListResponse<U> data, Query query) {
        return data.getData() == null
            || data.getData().size() == 0
            || query.isEmpty()
            || query.get("skip") == null;
    }

    /**
     * Null inputs are treated as empty, so the result is never null.
     */
    private List<U> compileData(List<U> newData) {
        List<U> retValue = new ArrayList<>();
        if (compiledResult != null) {
            retValue.addAll(compiledResult);
        }
        if (newData != null) {
            retValue.addAll(newData);
        }
        return retValue;
    }

    /**
     * For example, top 20 and skip 40 give top 20 and skip 60. Top 20 with no skip gives skip 20.
     * No top sets neither value, which leaves the query empty.
     */
    private Query buildQueryParams(Query params) {
        String prevTop = params.get("top");
        String prevSkip = params.get("skip");
        params.clear();
        try {
            int top = 0;
            if (!TextUtils.isEmpty(prevTop)) {
                top = Integer.parseInt(prevTop);
                params.top(top);
            }

            // A top of zero would request the same page again, so no skip is set and paging stops.
            if (top != 0) {
                if (!TextUtils.isEmpty(prevSkip)) {
                    int skip = Integer.parseInt(prevSkip);
                    skip += top;
                    params.skip(skip);
                } else {
                    params.skip(top);
                }
            }
        } catch (NumberFormatException e) {
            // If top parses and skip does not, top stays set but skip is absent, so
            // shouldStopRecursion ends paging.
            Log.e(TAG, "Failed to parse query param top " + prevTop + " or skip " + prevSkip, e);
        }
        return params;
    }

}
