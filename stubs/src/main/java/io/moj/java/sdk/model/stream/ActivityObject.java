// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.stream;

import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.utils.TimeUtils;

import java.util.Map;

/**
 * An activity (notification) of the stream; Type is an ActivityObjectType key. NameMap maps
 * language codes to text. Timestamps are ISO-8601 text in the JSON; their accessors use epoch
 * milliseconds.
 */
public class ActivityObject extends BaseActivityObject implements MojioObject {
    private String Context;
    private String HRef;
    private Map<String, String> NameMap;
    private BaseActivityObject Actor;
    private BaseActivityObject Object;
    private BaseActivityObject Target;
    private BaseActivityObject Origin;
    private BaseActivityObject Result;
    private Image Icon;
    private String Published;
    private String Updated;
    private String StartTime;
    private String EndTime;
    private String Duration;

    public String getContext() {
        return Context;
    }

    public void setContext(String context) {
        Context = context;
    }

    public String getHRef() {
        return HRef;
    }

    public void setHRef(String hRef) {
        HRef = hRef;
    }

    public Map<String, String> getNameMap() {
        return NameMap;
    }

    public void setNameMap(Map<String, String> nameMap) {
        NameMap = nameMap;
    }

    public BaseActivityObject getActor() {
        return Actor;
    }

    public void setActor(BaseActivityObject actor) {
        Actor = actor;
    }

    public BaseActivityObject getObject() {
        return Object;
    }

    public void setObject(BaseActivityObject object) {
        Object = object;
    }

    public BaseActivityObject getTarget() {
        return Target;
    }

    public void setTarget(BaseActivityObject target) {
        Target = target;
    }

    public BaseActivityObject getOrigin() {
        return Origin;
    }

    public void setOrigin(BaseActivityObject origin) {
        Origin = origin;
    }

    public BaseActivityObject getResult() {
        return Result;
    }

    public void setResult(BaseActivityObject result) {
        Result = result;
    }

    public Image getIcon() {
        return Icon;
    }

    public void setIcon(Image icon) {
        Icon = icon;
    }

    public Long getPublished() {
        return TimeUtils.convertTimestampToMillis(Published);
    }

    public void setPublished(Long published) {
        Published = published == null ? null : TimeUtils.convertMillisToTimestamp(published);
    }

    public Long getUpdated() {
        return TimeUtils.convertTimestampToMillis(Updated);
    }

    public void setUpdated(Long updated) {
        Updated = updated == null ? null : TimeUtils.convertMillisToTimestamp(updated);
    }

    public Long getStartTime() {
        return TimeUtils.convertTimestampToMillis(StartTime);
    }

    public void setStartTime(Long startTime) {
        StartTime = startTime == null ? null : TimeUtils.convertMillisToTimestamp(startTime);
    }

    public Long getEndTime() {
        return TimeUtils.convertTimestampToMillis(EndTime);
    }

    public void setEndTime(Long endTime) {
        EndTime = endTime == null ? null : TimeUtils.convertMillisToTimestamp(endTime);
    }

    public String getDuration() {
        return Duration;
    }

    public void setDuration(String duration) {
        Duration = duration;
    }
}
