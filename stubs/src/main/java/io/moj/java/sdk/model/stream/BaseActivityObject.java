// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.stream;

import java.util.Map;

/**
 * An object of an activity stream (vehicle, trip, geofence...). Type is a key of ResourceType or
 * ObjectType; SummaryMap maps language codes to text.
 */
public class BaseActivityObject {
    private String Id;
    private String Type;
    private String Name;
    private Location Location;
    private BaseActivityObject AttributedTo;
    private Map<String, String> SummaryMap;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public Location getLocation() {
        return Location;
    }

    public void setLocation(Location location) {
        Location = location;
    }

    public BaseActivityObject getAttributedTo() {
        return AttributedTo;
    }

    public void setAttributedTo(BaseActivityObject attributedTo) {
        AttributedTo = attributedTo;
    }

    public Map<String, String> getSummaryMap() {
        return SummaryMap;
    }

    public void setSummaryMap(Map<String, String> summaryMap) {
        SummaryMap = summaryMap;
    }
}
