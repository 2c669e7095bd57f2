// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class NextServiceSchedule {
    private String TimeStamp;
    private Double Odometer;
    private Integer AgeInMonths;
    private Double DistanceValue;
    private String DistanceUnits;
    private Double TimeValue;
    private String TimeUnits;
    private ServiceSchedule[] Items;

    public String getTimeStamp() {
        return TimeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        TimeStamp = timeStamp;
    }

    public Double getOdometer() {
        return Odometer;
    }

    public void setOdometer(Double odometer) {
        Odometer = odometer;
    }

    public Integer getAgeInMonths() {
        return AgeInMonths;
    }

    public void setAgeInMonths(Integer ageInMonths) {
        AgeInMonths = ageInMonths;
    }

    public Double getDistanceValue() {
        return DistanceValue;
    }

    public void setDistanceValue(Double distanceValue) {
        DistanceValue = distanceValue;
    }

    public String getDistanceUnits() {
        return DistanceUnits;
    }

    public void setDistanceUnits(String distanceUnits) {
        DistanceUnits = distanceUnits;
    }

    public Double getTimeValue() {
        return TimeValue;
    }

    public void setTimeValue(Double timeValue) {
        TimeValue = timeValue;
    }

    public String getTimeUnits() {
        return TimeUnits;
    }

    public void setTimeUnits(String timeUnits) {
        TimeUnits = timeUnits;
    }

    public ServiceSchedule[] getItems() {
        return Items;
    }

    public void setItems(ServiceSchedule[] items) {
        Items = items;
    }
}
