// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.response;

import java.util.List;

/**
 * A response carrying a list of items in Data.
 */
public class DataResponse<T> {
    private List<T> Data;

    public List<T> getData() {
        return Data;
    }

    public void setData(List<T> data) {
        Data = data;
    }
}
