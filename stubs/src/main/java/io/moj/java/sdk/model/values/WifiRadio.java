// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.values;

/**
 * TimeToLive is how long (ms) the device may take to apply an update.
 */
public class WifiRadio {
    private String SSID;
    private String Password;
    private Status Status;
    private Long TimeToLive;

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String ssid) {
        SSID = ssid;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public Status getStatus() {
        return Status;
    }

    public void setStatus(Status status) {
        Status = status;
    }

    public void setTimeToLive(Long timeToLive) {
        TimeToLive = timeToLive;
    }

    public enum Status {
        CONNECTED,
        DISCONNECTED
    }
}
