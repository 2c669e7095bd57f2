// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.response;

import java.util.List;

/**
 * The result of an account request (register, password, phone); Errors carry codes such as
 * "IdentifierRequired".
 */
public class RegistrationResponse {
    private String Message;
    private List<Error> Errors;

    public String getMessage() {
        return Message;
    }

    public List<Error> getErrors() {
        return Errors;
    }

    public static class Error {
        private String Code;

        public String getCode() {
            return Code;
        }
    }
}
