// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.HarshEventType;

public class HarshEventState extends BooleanState {
    private HarshEventType EventType;

    public HarshEventType getEventType() {
        return EventType;
    }
}
