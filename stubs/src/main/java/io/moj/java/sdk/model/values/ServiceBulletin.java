// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

public class ServiceBulletin {
    private String ItemNumber;
    private String BulletinNumber;
    private String ReplacementBulletinNumber;
    private String DateAdded;
    private String Component;
    private String BulletinDate;
    private String Summary;

    public String getItemNumber() {
        return ItemNumber;
    }

    public void setItemNumber(String itemNumber) {
        ItemNumber = itemNumber;
    }

    public String getBulletinNumber() {
        return BulletinNumber;
    }

    public void setBulletinNumber(String bulletinNumber) {
        BulletinNumber = bulletinNumber;
    }

    public String getReplacementBulletinNumber() {
        return ReplacementBulletinNumber;
    }

    public void setReplacementBulletinNumber(String replacementBulletinNumber) {
        ReplacementBulletinNumber = replacementBulletinNumber;
    }

    public String getDateAdded() {
        return DateAdded;
    }

    public void setDateAdded(String dateAdded) {
        DateAdded = dateAdded;
    }

    public String getComponent() {
        return Component;
    }

    public void setComponent(String component) {
        Component = component;
    }

    public String getBulletinDate() {
        return BulletinDate;
    }

    public void setBulletinDate(String bulletinDate) {
        BulletinDate = bulletinDate;
    }

    public String getSummary() {
        return Summary;
    }

    public void setSummary(String summary) {
        Summary = summary;
    }
}
