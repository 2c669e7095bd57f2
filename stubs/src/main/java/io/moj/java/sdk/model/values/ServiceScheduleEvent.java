// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class ServiceScheduleEvent {
    private String ComputerCode;
    private String Event;

    public String getComputerCode() {
        return ComputerCode;
    }

    public String getEvent() {
        return Event;
    }
}
