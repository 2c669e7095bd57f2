// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.request;

/**
 * Creates an account.
 */
public class RegistrationRequest {
    private String Email;
    private String PhoneNumber;
    private String Password;

    public String getEmail() {
        return Email;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public String getPassword() {
        return Password;
    }

    public static class Builder {
        private final RegistrationRequest request = new RegistrationRequest();

        public Builder email(String email) {
            request.Email = email;
            return this;
        }

        public Builder phone(String phoneNumber) {
            request.PhoneNumber = phoneNumber;
            return this;
        }

        public Builder password(String password) {
            request.Password = password;
            return this;
        }

        public RegistrationRequest build() {
            return request;
        }
    }
}
