// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.response;

import java.util.Map;

/**
 * A message from the API, e.g. an error; ModelState maps invalid fields to their errors.
 */
public class MessageResponse {
    private String Message;
    private Map<String, String[]> ModelState;

    public String getMessage() {
        return Message;
    }

    public Map<String, String[]> getModelState() {
        return ModelState;
    }
}
