// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

/**
 * Paging links of a list response; Next is the URL of the next page.
 */
public class LinkInfo {
    private String Next;

    public String getNext() {
        return Next;
    }
}
