// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class Engine {
    private String Name;
    private String MaxHp;
    private String FuelQuality;

    public String getName() {
        return Name;
    }

    public String getMaxHp() {
        return MaxHp;
    }

    public String getFuelQuality() {
        return FuelQuality;
    }
}
