// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.response;

import io.moj.java.sdk.model.values.LinkInfo;

import java.util.List;

/**
 * A page of a list: its items (Data) and their number (Results), the number of all matching items
 * when asked for (TotalCount) and paging links.
 */
public class ListResponse<T> {
    private List<T> Data;
    private Integer Results;
    private Integer TotalCount;
    private LinkInfo Links;

    public List<T> getData() {
        return Data;
    }

    public void setData(List<T> data) {
        Data = data;
    }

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
