// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.response;

import io.moj.java.sdk.model.values.LinkInfo;

/**
 * A page of a list: its items (Data) and their number (Results), the number of all matching items
 * when asked for (TotalCount) and paging links.
 */
public class ListResponse<T> extends DataResponse<T> {
    private Integer Results;
    private Integer TotalCount;
    private LinkInfo Links;

    public Integer getResults() {
        return Results;
    }

    public Integer getTotalCount() {
        return TotalCount;
    }

    public LinkInfo getLinks() {
        return Links;
    }
}
