// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class ServiceScheduleList {
    private String VIN;
    private Boolean IsDefault;
    private ServiceSchedule[] Items;

    public String getVIN() {
        return VIN;
    }

    public void setVIN(String vin) {
        VIN = vin;
    }

    public Boolean getIsDefault() {
        return IsDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        IsDefault = isDefault;
    }

    public ServiceSchedule[] getItems() {
        return Items;
    }

    public void setItems(ServiceSchedule[] items) {
        Items = items;
    }
}
