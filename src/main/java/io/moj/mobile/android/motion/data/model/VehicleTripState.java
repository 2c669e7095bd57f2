/*
 * Wraps a vehicle measurement together with the ids of the trip and the vehicle it belongs to. The
 * copy constructor copies the measurement values one by one and normalises the timestamp. It
 * leaves tripId and vehicleId null, so callers must set those through the setters after
 * construction.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.VehicleMeasure;
import io.moj.java.sdk.utils.TimeUtils;

/**
 * A {@link io.moj.java.sdk.model.VehicleMeasure} that also carries the trip and vehicle IDs.
 */
public class VehicleTripState extends VehicleMeasure {
    /**
     * String constants spelling the names of the two extra fields.
     */
    public static final String VEHICLE_ID = "vehicleId";
    public static final String TRIP_ID = "tripId";

    private String tripId;
    private String vehicleId;

    /**
     * Leaves every value unset, including both ids.
     */
    public VehicleTripState() {
    }

    /**
     * Any value not copied here keeps its default, so a value added to VehicleMeasure is not
     * carried over unless a matching line is added. Throws NullPointerException when
     * vehicleMeasure is null.
     */
    public VehicleTripState(VehicleMeasure vehicleMeasure) {
        setId(vehicleMeasure.getId());
        setAcceleration(vehicleMeasure.getAcceleration());
        setAccelerometer(vehicleMeasure.getAccelerometer());
        setAccidentState(vehicleMeasure.getAccidentState());
        setBattery(vehicleMeasure.getBattery());
        setCurrentTrip(vehicleMeasure.getCurrentTrip());
        setDeceleration(vehicleMeasure.getDeceleration());
        setDiagnosticCodes(vehicleMeasure.getDiagnosticCodes());
        setFuelEfficiency(vehicleMeasure.getFuelEfficiency());
        setFuelEfficiencyCalculationMethod(vehicleMeasure.getFuelEfficiencyCalculationMethod());
        setFuelLevel(vehicleMeasure.getFuelLevel());
        setFuelType(vehicleMeasure.getFuelType());
        setGatewayTime(vehicleMeasure.getGatewayTime());
        setHarshEventState(vehicleMeasure.getHarshEventState());
        setHeading(vehicleMeasure.getHeading());
        setIdleState(vehicleMeasure.getIdleState());
        setIgnitionState(vehicleMeasure.getIgnitionState());
        setLocation(vehicleMeasure.getLocation());
        setMilStatus(vehicleMeasure.getMilStatus());
        setMojioId(vehicleMeasure.getMojioId());
        setParkedState(vehicleMeasure.getParkedState());
        setRPM(vehicleMeasure.getRPM());
        setSpeed(vehicleMeasure.getSpeed());
        setTowState(vehicleMeasure.getTowState());
        setVIN(vehicleMeasure.getVIN());
        setVinDetails(vehicleMeasure.getVinDetails());
        setVirtualOdometer(vehicleMeasure.getVirtualOdometer());
        setOdometer(vehicleMeasure.getOdometer());
        // The raw time passes through TimeUtils.normalizeTimestamp instead of being copied as it
        // is, so it can differ from the source measurement's value.
        setTimeRaw(TimeUtils.normalizeTimestamp(vehicleMeasure.getTimeRaw()));
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Prints the two ids, then appends the parent's toString for the measurement values.
     */
    @Override
    public String toString() {
        return "VehicleTripState{" +
                "tripId='" + tripId + '\'' +
                ", vehicleId='" + vehicleId + '\'' +
                "} " + super.toString();
    }
}
