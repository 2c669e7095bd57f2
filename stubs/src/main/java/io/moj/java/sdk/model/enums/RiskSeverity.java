// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.enums;

/**
 * In rising order of severity.
 */
public enum RiskSeverity {
    UNKNOWN,
    NONE,
    LOW,
    MEDIUM,
    HIGH
}
