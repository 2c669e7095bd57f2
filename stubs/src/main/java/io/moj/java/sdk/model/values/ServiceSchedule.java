// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class ServiceSchedule {
    private String ScheduleName;
    private String ScheduleDescription;
    private String MaintenanceName;
    private Interval[] Intervals;
    private ServiceScheduleEvent[] Events;

    public String getScheduleName() {
        return ScheduleName;
    }

    public String getScheduleDescription() {
        return ScheduleDescription;
    }

    public String getMaintenanceName() {
        return MaintenanceName;
    }

    public Interval[] getIntervals() {
        return Intervals;
    }

    public ServiceScheduleEvent[] getEvents() {
        return Events;
    }
}
