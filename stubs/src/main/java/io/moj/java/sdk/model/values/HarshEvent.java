// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class HarshEvent {
    private HarshEventState HarshEventState;
    private Location Location;

    public HarshEventState getHarshEventState() {
        return HarshEventState;
    }

    public Location getLocation() {
        return Location;
    }
}
