/*
 * Aggregate statistics entry tagged with its vehicle, measure and scope, plus a composite Id built
 * from them. The constants equal the field names used for those tags.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.model.values.Aggregate;

public class VehicleAggregate extends Aggregate implements MojioObject {
    public static final String MEASURE = "Measure";
    public static final String VEHICLE_ID = "VehicleId";
    public static final String SCOPE = "Scope";

    private String Measure;
    private String VehicleId;
    private String Scope;

    private String Id;

    /**
     * The no-arg constructor leaves Id null until setId is called.
     */
    public VehicleAggregate () {}

    /**
     * Copies the nine aggregate values from data, which must not be null.
     */
    public VehicleAggregate(String vehicleId, String measure, String scope, Aggregate data) {
        this.VehicleId = vehicleId;
        this.Measure = measure;
        this.Scope = scope;

        this.setAverage(data.getAverage());
        this.setDate(data.getDate());
        this.setEndDate(data.getEndDate());
        this.setMin(data.getMin());
        this.setMax(data.getMax());
        this.setUnits(data.getUnits());
        this.setCount(data.getCount());
        this.setTotal(data.getTotal());
        this.setTripCount(data.getTripCount());

        // Must run after setDate, since it reads getDate. The parts are joined with colons, and
        // the scope suffix is dropped when scope is null. For example, vehicle "v1", measure
        // "Speed", date D and scope "WEEK" give "v1:Speed:D:WEEK", while a null scope gives
        // "v1:Speed:D".
        this.Id = VehicleId + ":" + Measure + ":" + this.getDate() + (scope == null ? "" : ":" + scope);
    }

    public void setId(String id) {
        Id = id;
    }

    public String getMeasure() {
        return Measure;
    }

    public void setMeasure(String measure) {
        Measure = measure;
    }

    public String getVehicleId() {
        return VehicleId;
    }

    public void setVehicleId(String vehicleId) {
        VehicleId = vehicleId;
    }

    public String getScope() {
        return Scope;
    }

    /**
     * Changing vehicleId, measure or scope through setters leaves Id unchanged; Id is only
     * composed in the constructor.
     */
    public void setScope(String scope) {
        Scope = scope;
    }

    @Override
    public String getId() {
        return Id;
    }

    @Override
    public String toString() {
        return "VehicleAggregate{" +
                "Id='" + Id + '\'' +
                ", VehicleId='" + VehicleId + '\'' +
                ", Measure='" + Measure + '\'' +
                ", Scope='" + Scope + '\'' +
                "} " + super.toString();
    }
}
