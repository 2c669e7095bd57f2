// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.stream;

/**
 * An icon; Name is an IconType key.
 */
public class Image {
    private String Name;

    public String getName() {
        return Name;
    }
}
