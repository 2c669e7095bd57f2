package io.moj.mobile.android.motion.data.model.parking;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * A parking location found by an availability search, with its price for the searched period.
 * Fields are package-private because ParkingPop$$Parcelable reads and writes them directly.
 */
@Parcel
public class ParkingPop extends Pop {

    @SerializedName("LocationId")
    String locationId;
    @SerializedName("Amenities")
    String[] amenities;
    @SerializedName("Details")
    String details;
    @SerializedName("FacilityPhoto")
    String facilityPhoto;
    @SerializedName("AvailabilityDetails")
    AvailabilityDetails availabilityDetails;

    public String getLocationId() {
        return locationId;
    }

    public String[] getAmenities() {
        return amenities;
    }

    public String getDetails() {
        return details;
    }

    public String getFacilityPhoto() {
        return facilityPhoto;
    }

    public AvailabilityDetails getAvailabilityDetails() {
        return availabilityDetails;
    }

    /**
     * Start and end are server timestamp strings; the amount is in the given ISO 4217 currency.
     */
    @Parcel
    public static class AvailabilityDetails {

        @SerializedName("StartTime")
        String startTime;
        @SerializedName("EndTime")
        String endTime;
        @SerializedName("ExpectedAmount")
        Double expectedAmount;
        @SerializedName("ExpectedCurrency")
        String expectedCurrency;

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public Double getExpectedAmount() {
            return expectedAmount;
        }

        public String getExpectedCurrency() {
            return expectedCurrency;
        }
    }
}
