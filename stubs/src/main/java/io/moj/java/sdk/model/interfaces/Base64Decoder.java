// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.interfaces;

/**
 * Decodes Base64 text (e.g. token parts) to a string; supplied by the platform.
 */
public interface Base64Decoder {
    String decodeBase64(String value);
}
