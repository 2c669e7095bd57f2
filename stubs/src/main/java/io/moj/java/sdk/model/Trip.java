// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model;

import io.moj.java.sdk.model.values.Acceleration;
import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.FuelEfficiency;
import io.moj.java.sdk.model.values.FuelLevel;
import io.moj.java.sdk.model.values.HarshEvent;
import io.moj.java.sdk.model.values.IdleEvent;
import io.moj.java.sdk.model.values.Location;
import io.moj.java.sdk.model.values.Odometer;
import io.moj.java.sdk.model.values.Rpm;
import io.moj.java.sdk.model.values.Speed;
import io.moj.java.sdk.utils.TimeUtils;

/**
 * Duration is in milliseconds. Timestamps are ISO-8601 text in the JSON; their accessors use epoch
 * milliseconds.
 */
public class Trip implements MojioObject {
    private String Id;
    private String VehicleId;
    private String MojioId;
    private String Name;
    private String[] Tags;
    private Boolean Completed;
    private String StartTimestamp;
    private String EndTimestamp;
    private Long Duration;
    private Distance Distance;
    private Odometer StartOdometer;
    private Odometer EndOdometer;
    private Location StartLocation;
    private Location EndLocation;
    private String Polyline;
    private Speed MaxSpeed;
    private Rpm MaxRPM;
    private Acceleration MaxAcceleration;
    private Acceleration MaxDeceleration;
    private FuelEfficiency FuelEfficiency;
    private FuelLevel StartFuelLevel;
    private FuelLevel EndFuelLevel;
    private Integer IdlingCount;
    private Integer HarshAcclCount;
    private Integer HarshDecelCount;
    private HarshEvent[] HarshEvents;
    private IdleEvent[] IdleEvents;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getVehicleId() {
        return VehicleId;
    }

    public void setVehicleId(String vehicleId) {
        VehicleId = vehicleId;
    }

    public void setMojioId(String mojioId) {
        MojioId = mojioId;
    }

    public void setName(String name) {
        Name = name;
    }

    public String[] getTags() {
        return Tags;
    }

    public void setTags(String[] tags) {
        Tags = tags;
    }

    public Boolean getCompleted() {
        return Completed;
    }

    public void setCompleted(Boolean completed) {
        Completed = completed;
    }

    public Long getStartTimestamp() {
        return TimeUtils.convertTimestampToMillis(StartTimestamp);
    }

    public void setStartTimestamp(Long startTimestamp) {
        StartTimestamp = startTimestamp == null ? null : TimeUtils.convertMillisToTimestamp(startTimestamp);
    }

    public Long getEndTimestamp() {
        return TimeUtils.convertTimestampToMillis(EndTimestamp);
    }

    public void setEndTimestamp(Long endTimestamp) {
        EndTimestamp = endTimestamp == null ? null : TimeUtils.convertMillisToTimestamp(endTimestamp);
    }

    public Long getDuration() {
        return Duration;
    }

    public void setDuration(Long duration) {
        Duration = duration;
    }

    public Distance getDistance() {
        return Distance;
    }

    public void setDistance(Distance distance) {
        Distance = distance;
    }

    public Odometer getStartOdometer() {
        return StartOdometer;
    }

    public void setStartOdometer(Odometer startOdometer) {
        StartOdometer = startOdometer;
    }

    public Odometer getEndOdometer() {
        return EndOdometer;
    }

    public void setEndOdometer(Odometer endOdometer) {
        EndOdometer = endOdometer;
    }

    public Location getStartLocation() {
        return StartLocation;
    }

    public void setStartLocation(Location startLocation) {
        StartLocation = startLocation;
    }

    public Location getEndLocation() {
        return EndLocation;
    }

    public void setEndLocation(Location endLocation) {
        EndLocation = endLocation;
    }

    public String getPolyline() {
        return Polyline;
    }

    public void setPolyline(String polyline) {
        Polyline = polyline;
    }

    public Speed getMaxSpeed() {
        return MaxSpeed;
    }

    public void setMaxSpeed(Speed maxSpeed) {
        MaxSpeed = maxSpeed;
    }

    public Rpm getMaxRPM() {
        return MaxRPM;
    }

    public void setMaxRPM(Rpm maxRPM) {
        MaxRPM = maxRPM;
    }

    public void setMaxAcceleration(Acceleration maxAcceleration) {
        MaxAcceleration = maxAcceleration;
    }

    public void setMaxDeceleration(Acceleration maxDeceleration) {
        MaxDeceleration = maxDeceleration;
    }

    public FuelEfficiency getFuelEfficiency() {
        return FuelEfficiency;
    }

    public void setFuelEfficiency(FuelEfficiency fuelEfficiency) {
        FuelEfficiency = fuelEfficiency;
    }

    public void setStartFuelLevel(FuelLevel startFuelLevel) {
        StartFuelLevel = startFuelLevel;
    }

    public void setEndFuelLevel(FuelLevel endFuelLevel) {
        EndFuelLevel = endFuelLevel;
    }

    public Integer getIdlingCount() {
        return IdlingCount;
    }

    public void setIdlingCount(Integer idlingCount) {
        IdlingCount = idlingCount;
    }

    public Integer getHarshAcclCount() {
        return HarshAcclCount;
    }

    public void setHarshAcclCount(Integer harshAcclCount) {
        HarshAcclCount = harshAcclCount;
    }

    public Integer getHarshDecelCount() {
        return HarshDecelCount;
    }

    public void setHarshDecelCount(Integer harshDecelCount) {
        HarshDecelCount = harshDecelCount;
    }

    public HarshEvent[] getHarshEvents() {
        return HarshEvents;
    }

    public IdleEvent[] getIdleEvents() {
        return IdleEvents;
    }
}
