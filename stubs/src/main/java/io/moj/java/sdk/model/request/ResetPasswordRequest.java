// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.request;

/**
 * Sets a new password with the token of a reset link.
 */
public class ResetPasswordRequest {
    private String Password;
    private String ConfirmPassword;
    private String ResetToken;

    public ResetPasswordRequest(String password, String confirmPassword, String resetToken) {
        Password = password;
        ConfirmPassword = confirmPassword;
        ResetToken = resetToken;
    }
}
