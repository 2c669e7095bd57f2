// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class Warranty {
    private String Name;
    private String Months;
    private Double Km;

    public String getName() {
        return Name;
    }

    public String getMonths() {
        return Months;
    }

    public Double getKm() {
        return Km;
    }
}
