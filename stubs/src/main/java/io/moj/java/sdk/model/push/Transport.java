// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model.push;

import com.google.gson.annotations.SerializedName;

/**
 * Where an observer delivers its pushes.
 */
public class Transport {
    @SerializedName("Type")
    private Type type;
    private String DeviceRegistrationId;

    /**
     * A transport to the Android app registered for pushes under this registration id.
     */
    public static Transport forAndroid(String deviceRegistrationId) {
        Transport transport = new Transport();
        transport.type = Type.ANDROID;
        transport.DeviceRegistrationId = deviceRegistrationId;
        return transport;
    }

    public enum Type {
        ANDROID("Android");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        /**
         * The identifier of this kind of transport for an address, e.g. "Android:abc" for "abc".
         */
        public String getIdentifier(String address) {
            return key + ":" + address;
        }
    }
}
