// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

/**
 * TimeToLive is how long (ms) the device may take to apply an update.
 */
public class DeviceConfiguration {
    private DisturbanceThreshold DisturbanceThreshold;
    private Long TimeToLive;

    public DisturbanceThreshold getDisturbanceThreshold() {
        return DisturbanceThreshold;
    }

    public void setDisturbanceThreshold(DisturbanceThreshold disturbanceThreshold) {
        DisturbanceThreshold = disturbanceThreshold;
    }

    public Long getTimeToLive() {
        return TimeToLive;
    }

    public void setTimeToLive(Long timeToLive) {
        TimeToLive = timeToLive;
    }

    public enum DisturbanceThreshold {
        LOW,
        MEDIUM,
        HIGH
    }
}
