// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.request;

/**
 * Asks for a password reset link for the account with this email or phone number.
 */
public class ForgotPasswordRequest {
    private String Identifier;

    public ForgotPasswordRequest(String identifier) {
        Identifier = identifier;
    }
}
