// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class Recall {
    private String Title;
    private String RecalledComponentId;
    private String DefectSummary;
    private String ConsequenceSummary;
    private String CorrectiveAction;
    private String Notes;
    private String ReportReceivedDate;
    private String RecordCreationDate;
    private String OwnerNotificationDate;

    public String getTitle() {
        return Title;
    }

    public String getRecalledComponentId() {
        return RecalledComponentId;
    }

    public String getDefectSummary() {
        return DefectSummary;
    }

    public String getConsequenceSummary() {
        return ConsequenceSummary;
    }

    public String getCorrectiveAction() {
        return CorrectiveAction;
    }

    public String getNotes() {
        return Notes;
    }

    public String getReportReceivedDate() {
        return ReportReceivedDate;
    }

    public String getRecordCreationDate() {
        return RecordCreationDate;
    }

    public String getOwnerNotificationDate() {
        return OwnerNotificationDate;
    }
}
