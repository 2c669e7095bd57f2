// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class VehicleDetails {
    private String Vin;
    private String Make;
    private String Model;
    private Integer Year;
    private String Engine;
    private Volume TotalFuelCapacity;

    public String getVin() {
        return Vin;
    }

    public String getMake() {
        return Make;
    }

    public String getModel() {
        return Model;
    }

    public Integer getYear() {
        return Year;
    }

    public String getEngine() {
        return Engine;
    }

    public Volume getTotalFuelCapacity() {
        return TotalFuelCapacity;
    }
}
