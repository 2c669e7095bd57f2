// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model;

import io.moj.java.sdk.model.values.Acceleration;
import io.moj.java.sdk.model.values.Accelerometer;
import io.moj.java.sdk.model.values.Battery;
import io.moj.java.sdk.model.values.BooleanState;
import io.moj.java.sdk.model.values.DiagnosticCode;
import io.moj.java.sdk.model.values.FuelEfficiency;
import io.moj.java.sdk.model.values.FuelLevel;
import io.moj.java.sdk.model.values.HarshEventState;
import io.moj.java.sdk.model.values.Heading;
import io.moj.java.sdk.model.values.Location;
import io.moj.java.sdk.model.values.Odometer;
import io.moj.java.sdk.model.values.Rpm;
import io.moj.java.sdk.model.values.Speed;
import io.moj.java.sdk.model.values.VehicleDetails;
import io.moj.java.sdk.utils.TimeUtils;

/**
 * A vehicle's state at one time (Time). Timestamps are ISO-8601 text in the JSON; their accessors
 * use epoch milliseconds.
 */
public class VehicleMeasure implements MojioObject {
    private String Id;
    private String MojioId;
    private String VIN;
    private String CurrentTrip;
    private String Time;
    private String GatewayTime;
    private Location Location;
    private Heading Heading;
    private Speed Speed;
    private Rpm RPM;
    private Acceleration Acceleration;
    private Acceleration Deceleration;
    private Accelerometer Accelerometer;
    private Odometer Odometer;
    private Odometer VirtualOdometer;
    private Battery Battery;
    private FuelLevel FuelLevel;
    private FuelEfficiency FuelEfficiency;
    private String FuelEfficiencyCalculationMethod;
    private String FuelType;
    private Boolean MilStatus;
    private DiagnosticCode[] DiagnosticCodes;
    private VehicleDetails VinDetails;
    private BooleanState IgnitionState;
    private BooleanState IdleState;
    private BooleanState ParkedState;
    private BooleanState TowState;
    private BooleanState AccidentState;
    private HarshEventState HarshEventState;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getMojioId() {
        return MojioId;
    }

    public void setMojioId(String mojioId) {
        MojioId = mojioId;
    }

    public String getVIN() {
        return VIN;
    }

    public void setVIN(String vin) {
        VIN = vin;
    }

    public String getCurrentTrip() {
        return CurrentTrip;
    }

    public void setCurrentTrip(String currentTrip) {
        CurrentTrip = currentTrip;
    }

    public Long getGatewayTime() {
        return TimeUtils.convertTimestampToMillis(GatewayTime);
    }

    public void setGatewayTime(Long gatewayTime) {
        GatewayTime = gatewayTime == null ? null : TimeUtils.convertMillisToTimestamp(gatewayTime);
    }

    public Location getLocation() {
        return Location;
    }

    public void setLocation(Location location) {
        Location = location;
    }

    public Heading getHeading() {
        return Heading;
    }

    public void setHeading(Heading heading) {
        Heading = heading;
    }

    public Speed getSpeed() {
        return Speed;
    }

    public void setSpeed(Speed speed) {
        Speed = speed;
    }

    public Rpm getRPM() {
        return RPM;
    }

    public void setRPM(Rpm rpm) {
        RPM = rpm;
    }

    public Acceleration getAcceleration() {
        return Acceleration;
    }

    public void setAcceleration(Acceleration acceleration) {
        Acceleration = acceleration;
    }

    public Acceleration getDeceleration() {
        return Deceleration;
    }

    public void setDeceleration(Acceleration deceleration) {
        Deceleration = deceleration;
    }

    public Accelerometer getAccelerometer() {
        return Accelerometer;
    }

    public void setAccelerometer(Accelerometer accelerometer) {
        Accelerometer = accelerometer;
    }

    public Odometer getOdometer() {
        return Odometer;
    }

    public void setOdometer(Odometer odometer) {
        Odometer = odometer;
    }

    public Odometer getVirtualOdometer() {
        return VirtualOdometer;
    }

    public void setVirtualOdometer(Odometer virtualOdometer) {
        VirtualOdometer = virtualOdometer;
    }

    public Battery getBattery() {
        return Battery;
    }

    public void setBattery(Battery battery) {
        Battery = battery;
    }

    public FuelLevel getFuelLevel() {
        return FuelLevel;
    }

    public void setFuelLevel(FuelLevel fuelLevel) {
        FuelLevel = fuelLevel;
    }

    public FuelEfficiency getFuelEfficiency() {
        return FuelEfficiency;
    }

    public void setFuelEfficiency(FuelEfficiency fuelEfficiency) {
        FuelEfficiency = fuelEfficiency;
    }

    public String getFuelEfficiencyCalculationMethod() {
        return FuelEfficiencyCalculationMethod;
    }

    public void setFuelEfficiencyCalculationMethod(String fuelEfficiencyCalculationMethod) {
        FuelEfficiencyCalculationMethod = fuelEfficiencyCalculationMethod;
    }

    public String getFuelType() {
        return FuelType;
    }

    public void setFuelType(String fuelType) {
        FuelType = fuelType;
    }

    public Boolean getMilStatus() {
        return MilStatus;
    }

    public void setMilStatus(Boolean milStatus) {
        MilStatus = milStatus;
    }

    public DiagnosticCode[] getDiagnosticCodes() {
        return DiagnosticCodes;
    }

    public void setDiagnosticCodes(DiagnosticCode[] diagnosticCodes) {
        DiagnosticCodes = diagnosticCodes;
    }

    public VehicleDetails getVinDetails() {
        return VinDetails;
    }

    public void setVinDetails(VehicleDetails vinDetails) {
        VinDetails = vinDetails;
    }

    public BooleanState getIgnitionState() {
        return IgnitionState;
    }

    public void setIgnitionState(BooleanState ignitionState) {
        IgnitionState = ignitionState;
    }

    public BooleanState getIdleState() {
        return IdleState;
    }

    public void setIdleState(BooleanState idleState) {
        IdleState = idleState;
    }

    public BooleanState getParkedState() {
        return ParkedState;
    }

    public void setParkedState(BooleanState parkedState) {
        ParkedState = parkedState;
    }

    public BooleanState getTowState() {
        return TowState;
    }

    public void setTowState(BooleanState towState) {
        TowState = towState;
    }

    public BooleanState getAccidentState() {
        return AccidentState;
    }

    public void setAccidentState(BooleanState accidentState) {
        AccidentState = accidentState;
    }

    public HarshEventState getHarshEventState() {
        return HarshEventState;
    }

    public void setHarshEventState(HarshEventState harshEventState) {
        HarshEventState = harshEventState;
    }

    public Long getTime() {
        return TimeUtils.convertTimestampToMillis(Time);
    }

    /**
     * The time as sent by the server.
     */
    public String getTimeRaw() {
        return Time;
    }

    public void setTimeRaw(String time) {
        Time = time;
    }
}
