/*
 * Extends the SDK ActivityObject with a sortTimestamp sort key. createFromActivityObject builds a
 * new instance from an existing object by copying its properties one setter at a time and starting
 * the timestamp at 0. The getter maps a null timestamp to 0, so readers always get a number.
 */
package io.moj.mobile.android.motion.ui.notification;

import io.moj.java.sdk.model.stream.ActivityObject;

public class ActivityObjectExtended extends ActivityObject {

    public static final String SORT_TIMESTAMP = "sortTimestamp";

    private Long sortTimestamp = 0L;

    public Long getSortTimestamp() {
        // A null stored through setSortTimestamp(null) reads back as 0.
        return sortTimestamp == null ? 0L : sortTimestamp;
    }

    public void setSortTimestamp(Long sortTimestamp) {
        this.sortTimestamp = sortTimestamp;
    }

    /**
     * The copy's timestamp starts at 0, to be set later with setSortTimestamp; only the properties
     * passed through the setters below carry over from the source object.
     */
    public static ActivityObjectExtended createFromActivityObject(ActivityObject object) {
        ActivityObjectExtended extended = new ActivityObjectExtended();
        extended.setSortTimestamp(0L);

        extended.setActor(object.getActor());
        extended.setTarget(object.getTarget());
        extended.setResult(object.getResult());
        extended.setObject(object.getObject());
        extended.setIcon(object.getIcon());
        extended.setPublished(object.getPublished());
        extended.setUpdated(object.getUpdated());
        extended.setId(object.getId());
        extended.setHRef(object.getHRef());
        extended.setContext(object.getContext());
        extended.setType(object.getType());
        extended.setName(object.getName());
        extended.setLocation(object.getLocation());
        extended.setStartTime(object.getStartTime());
        extended.setEndTime(object.getEndTime());
        extended.setDuration(object.getDuration());
        extended.setOrigin(object.getOrigin());
        extended.setAttributedTo(object.getAttributedTo());
        extended.setSummaryMap(object.getSummaryMap());
        extended.setNameMap(object.getNameMap());

        return extended;
    }
}
