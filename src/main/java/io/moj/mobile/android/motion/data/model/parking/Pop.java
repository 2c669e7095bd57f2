package io.moj.mobile.android.motion.data.model.parking;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * A parking location ("point of parking") as attached to a reservation. Fields are package-private
 * because Pop$$Parcelable and ParkingPop$$Parcelable read and write them directly.
 */
@Parcel
public class Pop {

    @SerializedName("Name")
    String name;
    @SerializedName("Address")
    String address;
    @SerializedName("Geolocation")
    Geolocation geolocation;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Geolocation getGeolocation() {
        return geolocation;
    }

    /**
     * Either coordinate may be missing from the server's answer, hence the boxed values.
     */
    @Parcel
    public static class Geolocation {

        @SerializedName("Latitude")
        Double latitude;
        @SerializedName("Longitude")
        Double longitude;

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }
    }
}
