/*
 * Request body for creating a parking reservation. Gson writes the location, the expected times,
 * the payment method and the license plate under the listed JSON keys. The times are converted
 * from milliseconds to timestamp text when set.
 */
package io.moj.mobile.android.motion.data.model.parking;

import com.google.gson.annotations.SerializedName;

import io.moj.java.sdk.utils.TimeUtils;

public class ParkingReservationRequest {
    /**
     * Named popId in Java but sent as ParkingLocationId, the same key that ParkingReservation uses
     * for its location id.
     */
    @SerializedName("ParkingLocationId")
    private String popId;
    @SerializedName("ExpectedStartTimestamp")
    private String startTimestamp;
    @SerializedName("ExpectedEndTimestamp")
    private String endTimestamp;
    @SerializedName("PaymentMethodId")
    private String paymentMethodId;
    @SerializedName("LicensePlate")
    private String licensePlate;
    /**
     * Sent as LicensePlateCountryCode alongside licensePlate.
     */
    @SerializedName("LicensePlateCountryCode")
    private String countryCode;

    public String getPopId() {
        return popId;
    }

    public void setPopId(String popId) {
        this.popId = popId;
    }

    public long getStartTimestamp() {
        return TimeUtils.convertTimestampToMillis(startTimestamp);
    }

    /**
     * Takes milliseconds and stores TimeUtils timestamp text, the form Gson sends; the getter
     * converts back on each call.
     */
    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = TimeUtils.convertMillisToTimestamp(startTimestamp);
    }

    public long getEndTimestamp() {
        return TimeUtils.convertTimestampToMillis(endTimestamp);
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = TimeUtils.convertMillisToTimestamp(endTimestamp);
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

}
