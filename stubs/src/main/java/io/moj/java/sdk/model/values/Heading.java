// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class Heading extends DeviceMeasurement {
    private String HeadingUnit;
    private String BaseHeadingUnit;

    public String getHeadingUnit() {
        return HeadingUnit;
    }

    public String getBaseHeadingUnit() {
        return BaseHeadingUnit;
    }
}
