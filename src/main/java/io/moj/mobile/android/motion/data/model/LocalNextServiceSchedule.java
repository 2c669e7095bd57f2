/*
 * Stores a NextServiceSchedule as a MojioObject keyed by the vehicle VIN. The copy constructor
 * takes each of the eight schedule fields from the source. toString puts the local Id and _id in
 * front of the inherited text.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.model.values.NextServiceSchedule;

public class LocalNextServiceSchedule extends NextServiceSchedule implements MojioObject {
    public static final String ID = "Id";

    private String Id;
    private Long _id;

    public LocalNextServiceSchedule() {
        super();
    }

    /**
     * The VIN passed in becomes the id rather than being read from the schedule. The schedule must
     * be non-null.
     */
    public LocalNextServiceSchedule(String vin, NextServiceSchedule schedule) {
        setId(vin);
        setAgeInMonths(schedule.getAgeInMonths());
        setDistanceUnits(schedule.getDistanceUnits());
        setDistanceValue(schedule.getDistanceValue());
        setOdometer(schedule.getOdometer());
        setItems(schedule.getItems());
        setTimeStamp(schedule.getTimeStamp());
        setTimeUnits(schedule.getTimeUnits());
        setTimeValue(schedule.getTimeValue());
    }

    @Override
    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    @Override
    public String toString() {
        return "LocalNextServiceSchedule{" +
                "Id='" + Id + '\'' +
                ", _id=" + _id +
                "} " + super.toString();
    }
}
