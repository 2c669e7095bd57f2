// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.RiskSeverity;
import io.moj.java.sdk.utils.TimeUtils;

/**
 * Timestamps are ISO-8601 text in the JSON; their accessors use epoch milliseconds.
 */
public class Battery extends Voltage {
    private Boolean Connected;
    private RiskSeverity RiskSeverity;
    private String Timestamp;

    public Boolean getConnected() {
        return Connected;
    }

    public void setConnected(Boolean connected) {
        Connected = connected;
    }

    public RiskSeverity getRiskSeverity() {
        return RiskSeverity;
    }

    public Long getTimestamp() {
        return TimeUtils.convertTimestampToMillis(Timestamp);
    }
}
