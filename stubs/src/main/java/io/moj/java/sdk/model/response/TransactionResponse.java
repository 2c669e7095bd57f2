// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.response;

/**
 * Acknowledges a change sent on to a device; TransactionId identifies it.
 */
public class TransactionResponse {
    private String TransactionId;

    public String getTransactionId() {
        return TransactionId;
    }
}
