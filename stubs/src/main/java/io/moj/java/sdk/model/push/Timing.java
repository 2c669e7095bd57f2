// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.push;

/**
 * When an observer with conditions fires: EDGE only when the conditions become true.
 */
public enum Timing {
    EDGE
}
