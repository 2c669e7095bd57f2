// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.utils.TimeUtils;

/**
 * Timestamps are ISO-8601 text in the JSON; their accessors use epoch milliseconds.
 */
public class VehicleStatistics {
    private FuelEfficiency AverageFuelEfficiency;
    private FuelLevel EstimatedFuelLevel;
    private Volume EstimatedFuelVolume;
    private Distance CurrentRange;
    private Distance TotalRange;
    private String LastFillUpDate;

    public FuelEfficiency getAverageFuelEfficiency() {
        return AverageFuelEfficiency;
    }

    public void setAverageFuelEfficiency(FuelEfficiency averageFuelEfficiency) {
        AverageFuelEfficiency = averageFuelEfficiency;
    }

    public FuelLevel getEstimatedFuelLevel() {
        return EstimatedFuelLevel;
    }

    public void setEstimatedFuelLevel(FuelLevel estimatedFuelLevel) {
        EstimatedFuelLevel = estimatedFuelLevel;
    }

    public Volume getEstimatedFuelVolume() {
        return EstimatedFuelVolume;
    }

    public void setEstimatedFuelVolume(Volume estimatedFuelVolume) {
        EstimatedFuelVolume = estimatedFuelVolume;
    }

    public Distance getCurrentRange() {
        return CurrentRange;
    }

    public void setCurrentRange(Distance currentRange) {
        CurrentRange = currentRange;
    }

    public Distance getTotalRange() {
        return TotalRange;
    }

    public void setTotalRange(Distance totalRange) {
        TotalRange = totalRange;
    }

    public Long getLastFillUpDate() {
        return TimeUtils.convertTimestampToMillis(LastFillUpDate);
    }
}
