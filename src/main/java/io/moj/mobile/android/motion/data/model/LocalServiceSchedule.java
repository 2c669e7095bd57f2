/*
 * Stores a ServiceScheduleList as a MojioObject. The copy constructor uses the source's VIN as
 * both Id and VIN, and copies its items and default flag, so fullSchedule must be non-null.
 * FullServiceSchedule reads the items from it.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.model.values.ServiceScheduleList;

public class LocalServiceSchedule extends ServiceScheduleList implements MojioObject {
    public static final String ID = "Id";

    private String Id;
    private Long _id;

    public LocalServiceSchedule() {
        super();
    }

    public LocalServiceSchedule(ServiceScheduleList fullSchedule) {
        setId(fullSchedule.getVIN());
        setItems(fullSchedule.getItems());
        setIsDefault(fullSchedule.getIsDefault());
        setVIN(fullSchedule.getVIN());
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
        return "LocalServiceSchedule{" +
                "Id='" + Id + '\'' +
                ", _id=" + _id +
                "} " + super.toString();
    }
}
