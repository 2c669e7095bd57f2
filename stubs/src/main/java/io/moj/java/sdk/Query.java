// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk;

import io.moj.java.sdk.utils.TimeUtils;

import java.util.LinkedHashMap;

/**
 * Query parameters of a list request, passed to the API methods as their @QueryMap.
 */
public class Query extends LinkedHashMap<String, String> {

    public Query top(int top) {
        return with("top", String.valueOf(top));
    }

    public Query skip(int skip) {
        return with("skip", String.valueOf(skip));
    }

    public Query orderBy(String orderBy) {
        return with("orderby", orderBy);
    }

    public Query filter(String filter) {
        return with("filter", filter);
    }

    public Query includeCount(boolean includeCount) {
        return with("includeCount", String.valueOf(includeCount));
    }

    public Query since(long millis) {
        return since(TimeUtils.convertMillisToTimestamp(millis));
    }

    public Query since(String timestamp) {
        return with("since", timestamp);
    }

    public Query before(long millis) {
        return before(TimeUtils.convertMillisToTimestamp(millis));
    }

    public Query before(String timestamp) {
        return with("before", timestamp);
    }

    private Query with(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            put(key, value);
        }
        return this;
    }
}
