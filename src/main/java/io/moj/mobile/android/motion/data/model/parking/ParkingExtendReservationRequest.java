/*
 * Carries the new expected start and end of a reservation extension, using the same JSON keys as
 * ParkingReservation.
 */
package io.moj.mobile.android.motion.data.model.parking;

import com.google.gson.annotations.SerializedName;

import io.moj.java.sdk.utils.TimeUtils;

public class ParkingExtendReservationRequest {
    @SerializedName("ExpectedStartTimestamp")
    private String startTimestamp;
    @SerializedName("ExpectedEndTimestamp")
    private String endTimestamp;

    /**
     * The setters store the text as given, while the getters convert it to milliseconds through
     * TimeUtils on every call.
     */
    public long getStartTimestamp() {
        return TimeUtils.convertTimestampToMillis(startTimestamp);
    }

    public void setStartTimestamp(String startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp() {
        return TimeUtils.convertTimestampToMillis(endTimestamp);
    }

    public void setEndTimestamp(String endTimestamp) {
        this.endTimestamp = endTimestamp;
    }
}
