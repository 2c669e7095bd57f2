// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.utils.TimeUtils;

/**
 * One period of a measure (e.g. a day of fuel consumption). Timestamps are ISO-8601 text in the
 * JSON; their accessors use epoch milliseconds.
 */
public class Aggregate {
    private String Date;
    private String EndDate;
    private String Units;
    private Integer Count;
    private Integer TripCount;
    private Float Average;
    private Float Min;
    private Float Max;
    private Float Total;

    public Long getDate() {
        return TimeUtils.convertTimestampToMillis(Date);
    }

    public void setDate(Long date) {
        Date = date == null ? null : TimeUtils.convertMillisToTimestamp(date);
    }

    public Long getEndDate() {
        return TimeUtils.convertTimestampToMillis(EndDate);
    }

    public void setEndDate(Long endDate) {
        EndDate = endDate == null ? null : TimeUtils.convertMillisToTimestamp(endDate);
    }

    public String getUnits() {
        return Units;
    }

    public void setUnits(String units) {
        Units = units;
    }

    public Integer getCount() {
        return Count;
    }

    public void setCount(Integer count) {
        Count = count;
    }

    public Integer getTripCount() {
        return TripCount;
    }

    public void setTripCount(Integer tripCount) {
        TripCount = tripCount;
    }

    public Float getAverage() {
        return Average;
    }

    public void setAverage(Float average) {
        Average = average;
    }

    public Float getMin() {
        return Min;
    }

    public void setMin(Float min) {
        Min = min;
    }

    public Float getMax() {
        return Max;
    }

    public void setMax(Float max) {
        Max = max;
    }

    public Float getTotal() {
        return Total;
    }

    public void setTotal(Float total) {
        Total = total;
    }
}
