// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.RiskSeverity;

public class DiagnosticCode {
    private String Code;
    private String Description;
    private String Instructions;
    private RiskSeverity Severity;
    private Boolean Ignored;
    private String Timestamp;

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getInstructions() {
        return Instructions;
    }

    public RiskSeverity getSeverity() {
        return Severity;
    }

    public Boolean getIgnored() {
        return Ignored;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String timestamp) {
        Timestamp = timestamp;
    }
}
