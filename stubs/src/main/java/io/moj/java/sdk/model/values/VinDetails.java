// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.utils.TimeUtils;

import java.util.List;

/**
 * Timestamps are ISO-8601 text in the JSON; their accessors use epoch milliseconds.
 */
public class VinDetails {
    private String VIN;
    private String Timestamp;
    private String Make;
    private String Model;
    private Integer Year;
    private Engine Engine;
    private String BodyType;
    private String DriveType;
    private String Transmission;
    private String VehicleType;
    private String Market;
    private String EPAFuelEfficiency;
    private Volume FuelTankSize;
    private List<Recall> Recalls;
    private List<ServiceBulletin> ServiceBulletins;
    private List<Warranty> Warranties;

    public String getVIN() {
        return VIN;
    }

    public void setVIN(String vin) {
        VIN = vin;
    }

    public Long getTimestamp() {
        return TimeUtils.convertTimestampToMillis(Timestamp);
    }

    public void setTimestamp(Long timestamp) {
        Timestamp = timestamp == null ? null : TimeUtils.convertMillisToTimestamp(timestamp);
    }

    public String getMake() {
        return Make;
    }

    public void setMake(String make) {
        Make = make;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    public Integer getYear() {
        return Year;
    }

    public void setYear(Integer year) {
        Year = year;
    }

    public Engine getEngine() {
        return Engine;
    }

    public void setEngine(Engine engine) {
        Engine = engine;
    }

    public String getBodyType() {
        return BodyType;
    }

    public void setBodyType(String bodyType) {
        BodyType = bodyType;
    }

    public String getDriveType() {
        return DriveType;
    }

    public void setDriveType(String driveType) {
        DriveType = driveType;
    }

    public String getTransmission() {
        return Transmission;
    }

    public void setTransmission(String transmission) {
        Transmission = transmission;
    }

    public String getVehicleType() {
        return VehicleType;
    }

    public void setVehicleType(String vehicleType) {
        VehicleType = vehicleType;
    }

    public String getMarket() {
        return Market;
    }

    public void setMarket(String market) {
        Market = market;
    }

    public String getEPAFuelEfficiency() {
        return EPAFuelEfficiency;
    }

    public void setEPAFuelEfficiency(String epaFuelEfficiency) {
        EPAFuelEfficiency = epaFuelEfficiency;
    }

    public Volume getFuelTankSize() {
        return FuelTankSize;
    }

    public void setFuelTankSize(Volume fuelTankSize) {
        FuelTankSize = fuelTankSize;
    }

    public List<Recall> getRecalls() {
        return Recalls;
    }

    public void setRecalls(List<Recall> recalls) {
        Recalls = recalls;
    }

    public List<ServiceBulletin> getServiceBulletins() {
        return ServiceBulletins;
    }

    public void setServiceBulletins(List<ServiceBulletin> serviceBulletins) {
        ServiceBulletins = serviceBulletins;
    }

    public List<Warranty> getWarranties() {
        return Warranties;
    }

    public void setWarranties(List<Warranty> warranties) {
        Warranties = warranties;
    }
}
