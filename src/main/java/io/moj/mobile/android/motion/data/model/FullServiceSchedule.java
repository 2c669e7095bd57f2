/*
 * Groups the items of a LocalServiceSchedule for display. Items with the same schedule name share
 * a Type. Within a Type, items whose valid intervals and events match share an IntervalGroup,
 * which collects their maintenance names as tasks. Types keep the order in which their names first
 * appear. Once every item is added, each Type sorts its groups by first interval. Intervals are
 * filtered and sorted on entry, and incoming intervals go through the same filter before
 * comparison, so grouping ignores invalid intervals and their order.
 */
package io.moj.mobile.android.motion.data.model;

import android.text.TextUtils;

import io.moj.java.sdk.model.values.Interval;
import io.moj.java.sdk.model.values.ServiceSchedule;
import io.moj.java.sdk.model.values.ServiceScheduleEvent;
import io.moj.mobile.android.motion.util.SanityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FullServiceSchedule {
    private List<Type> types = new ArrayList<>();

    /**
     * fullSchedule must be non-null. A null item list leaves no types. Sorting runs only after
     * every item is placed, so groups created late are ordered too.
     */
    public FullServiceSchedule(final LocalServiceSchedule fullSchedule) {
        ServiceSchedule[] schedules = fullSchedule.getItems();
        if (schedules != null) {
            Type scheduleType;

            for (ServiceSchedule schedule : schedules) {
                scheduleType = getScheduleType(schedule);
                if (scheduleType == null) {
                    scheduleType = new Type(schedule.getScheduleName(),
                                            schedule.getScheduleDescription());
                    types.add(scheduleType);
                }

                scheduleType.addServiceSchedule(schedule);
            }

            for (Type type : types) {
                type.sort();
            }
        }
    }

    public List<Type> getScheduleTypes() {
        return types;
    }

    /**
     * Looks up a Type linearly by schedule name through equalsType. A null result makes the
     * constructor create and append a new Type.
     */
    private Type getScheduleType(final ServiceSchedule serviceSchedule) {
        for (Type type : types) {
            if (type != null && type.equalsType(serviceSchedule.getScheduleName())) {
                return type;
            }
        }

        return null;
    }

    public static class Type {
        private String name;
        private String description;
        private List<IntervalGroup> intervalGroups;

        Type(final String name, final String description) {
            this.name = name;
            this.description = description;
            this.intervalGroups = new ArrayList<>();
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public List<IntervalGroup> getIntervalGroups() {
            return intervalGroups;
        }

        /**
         * Finds or creates the group for this item's intervals and events, then records the
         * maintenance name. Two items with matching intervals and events, such as both every 5000
         * Kilometers, end up as two tasks in one group.
         */
        void addServiceSchedule(final ServiceSchedule serviceSchedule) {
            IntervalGroup intervalGroup = getIntervalGroup(serviceSchedule.getIntervals(),
                                                           serviceSchedule.getEvents());
            if (intervalGroup == null) {
                intervalGroup = new IntervalGroup(serviceSchedule.getIntervals(),
                                                  serviceSchedule.getEvents());
                intervalGroups.add(intervalGroup);
            }

            intervalGroup.addTask(serviceSchedule.getMaintenanceName());
        }

        boolean equalsType(final String typeName) {
            return SanityUtils.areEqual(name, typeName);
        }

        IntervalGroup getIntervalGroup(final Interval[] intervals, final ServiceScheduleEvent[] events) {
            for (IntervalGroup intervalGroup : intervalGroups) {
                if (intervalGroup != null && intervalGroup.equalsIntervalGroup(intervals, events)) {
                    return intervalGroup;
                }
            }

            return null;
        }

        public void sort() {
            Collections.sort(intervalGroups, new Comparator<IntervalGroup>() {
                public int compare(IntervalGroup lig, IntervalGroup rig) {
                    int result = -1; // groups without intervals sort last
                    if (lig == null || lig.getIntervals() == null || lig.getIntervals().length == 0) {
                        result = 1;
                    } else if (rig != null && rig.getIntervals() != null && rig.getIntervals().length != 0) {
                        // Index 0 is each group's earliest interval, because filterIntervals
                        // already sorted every array with this same comparator.
                        result = IntervalGroup.comparator.compare(lig.getIntervals()[0], rig.getIntervals()[0]);
                    }
                    return result;
                }
            });
        }
    }

    public static class IntervalGroup {
        /**
         * Orders intervals with nulls last. When units are equal, it compares values, so 5000 vs
         * 10000 Kilometers gives -1. When units differ, Months vs Kilometers gives 1 and every
         * other pair gives -1, so Kilometers vs Months gives -1. Units and values are non-null
         * here because filterIntervals drops intervals lacking them before sorting.
         */
        private static Comparator<Interval> comparator = new Comparator<Interval>() {
            public int compare(Interval lint, Interval rint) {
                int result = 1; // lhs sorts after rhs by default
                if (lint != null) {
                    if (rint == null) {
                        result = -1;
                    } else {
                        String lunit = lint.getUnits();
                        String runit = rint.getUnits();
                        if (lunit.equals(runit)) {
                            double lInterval = lint.getValue();
                            double rInterval = rint.getValue();
                            if (lInterval == rInterval) {
                                result = 0;
                            } else if (lInterval < rInterval) {
                                result = -1;
                            }
                        } else if (!"Months".equals(lunit) || !"Kilometers".equals(runit)) {
                            result = -1;
                        }
                    }
                }
                return result;
            }
        };

        private Interval[] intervals;
        private ServiceScheduleEvent[] events;
        private List<String> tasks;

        IntervalGroup(final Interval[] intervals, final ServiceScheduleEvent[] events) {
            // Only valid intervals are kept, in comparator order. A null array stays null. An
            // array with no valid entries becomes an empty array, which Type.sort treats the same
            // as having no intervals.
            this.intervals = filterIntervals(intervals);
            this.events = events;
            this.tasks = new ArrayList<>();
        }

        public Interval[] getIntervals() {
            return intervals;
        }

        public ServiceScheduleEvent[] getEvents() {
            return events;
        }

        public List<String> getTasks() {
            return tasks;
        }

        void addTask(final String task) {
            // Null or empty maintenance names are dropped, so a group can exist with no tasks.
            if (!TextUtils.isEmpty(task)) {
                tasks.add(task);
            }
        }

        /**
         * The first check ensures that both interval arrays, and both event arrays, are either
         * null together or non-null together.
         */
        boolean equalsIntervalGroup(final Interval[] intervals, final ServiceScheduleEvent[] events) {
            // "equals" - intervals and events match
            if ((intervals == null && this.intervals != null) ||
                (intervals != null && this.intervals == null) ||
                (events == null && this.events != null) ||
                (events != null && this.events == null)) {
                return false;
            }

            if (this.intervals != null) {
                // The incoming array is filtered and sorted the same way this.intervals was, so
                // invalid entries and order do not affect the match. It is non-null here because
                // of the first check.
                final Interval[] filtered = filterIntervals(intervals);
                if (this.intervals.length != filtered.length) {
                    return false;
                }
                for (Interval intA : this.intervals) {
                    // if each interval in this has a functional equivalent in intervals then TRUE
                    boolean has = false;
                    for (Interval intB : filtered) {
                        if (SanityUtils.areEqual(intA, intB)) {
                            has = true;
                            break;
                        }
                    }

                    if (!has) {
                        return false;
                    }
                }
            }

            // Events are not filtered, so they are compared as given: first by length, then
            // element by element through SanityUtils.areEqual.
            if (this.events != null && events != null) {
                if (this.events.length != events.length) {
                    return false;
                }
                for (ServiceScheduleEvent evtA : this.events) {
                    // if each event in this has a functional equivalent in events then TRUE
                    boolean has = false;
                    for (ServiceScheduleEvent evtB : events) {
                        if (SanityUtils.areEqual(evtA, evtB)) {
                            has = true;
                            break;
                        }
                    }

                    if (!has) {
                        return false;
                    }
                }
            }

            return true;
        }

        private Interval[] filterIntervals(final Interval[] intervals) {
            Interval[] filteredIntervals = null;

            if (intervals != null) {
                // Copies into an ArrayList because Arrays.asList is fixed-size and would reject
                // iterator.remove. The caller's array is left unchanged.
                List<Interval> safeIntervals = new ArrayList<>(Arrays.asList(intervals));
                for (Iterator<Interval> iterator = safeIntervals.iterator(); iterator.hasNext(); ) {
                    final Interval next = iterator.next();
                    if (!isValidInterval(next)) {
                        iterator.remove();
                    }
                }

                Collections.sort(safeIntervals, comparator);

                filteredIntervals = safeIntervals.toArray(new Interval[safeIntervals.size()]);
            }

            return filteredIntervals;
        }

        /**
         * An interval counts only if it is non-null, has an interval type, units and value, and
         * has no operating parameter. The comparator relies on units and value being present.
         */
        private boolean isValidInterval(final Interval interval) {
            return interval != null &&
                   interval.getIntervalType() != null &&
                   interval.getOperatingParameter() == null &&
                   interval.getUnits() != null &&
                   interval.getValue() != null;
        }
    }
}
