// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model;

/**
 * A model with a string id ("Id" in the JSON).
 */
public interface MojioObject {
    String getId();
}
