/*
 * Describes one parking reservation as Gson reads it from JSON and as Parceler copies it into a
 * Parcel. The fields are package-private so that ParkingReservation$$Parcelable, in this package,
 * can read and write them directly. The two expected timestamps are kept as text, the form the
 * JSON carries. Their getters and setters convert between that text and milliseconds through
 * TimeUtils.
 */
package io.moj.mobile.android.motion.data.model.parking;

import com.google.gson.annotations.SerializedName;

import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.utils.TimeUtils;

import org.parceler.Parcel;

@Parcel
public class ParkingReservation implements MojioObject {
    /**
     * Holds the same text as the startTimestamp field's Java name, not its JSON key.
     */
    public static final String START_TIMESTAMP = "startTimestamp";
    /**
     * With no SerializedName, Gson uses the field name itself as the key. The parcel wrapper
     * writes it with a null marker because it is a boxed Long.
     */
    Long _id;

    @SerializedName("Id")
    String Id;

    @SerializedName("ParkingLocationId")
    String parkingLocationId;

    /**
     * The ParkingLocation JSON object fills a Pop, which is parcelled through Pop$$Parcelable.
     */
    @SerializedName("ParkingLocation")
    Pop parkingPop;

    @SerializedName("ReservationId")
    String reservationId;

    @SerializedName("UserId")
    String userId;
    @SerializedName("ParkingPass")
    String parkingPass;
    @SerializedName("QrCode")
    String qrCode;
    @SerializedName("Confirmation")
    String confirmationCode;
    @SerializedName("GateCode")
    String gateCode;
    @SerializedName("ProviderLogo")
    String providerLogo;
    /**
     * Holds the raw JSON string; only the accessors below work in milliseconds.
     */
    @SerializedName("ExpectedStartTimestamp")
    String startTimestamp;
    @SerializedName("ExpectedEndTimestamp")
    String endTimestamp;
    @SerializedName("ParkingProviderTransaction")
    ParkingTransaction providerTransaction;
    @SerializedName("BillingTransaction")
    BillingTransaction billingTransaction;
    @SerializedName("ParkingExtendedByReservationId")
    String parkingExtendedByReservationId;

    @Override
    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getParkingLocationId() {
        return parkingLocationId;
    }

    public void setParkingLocationId(String parkingLocationId) {
        this.parkingLocationId = parkingLocationId;
    }

    public Pop getParkingPop() {
        return parkingPop;
    }

    public void setParkingPop(Pop parkingPop) {
        this.parkingPop = parkingPop;
    }

    public String getReservationId() {
        return reservationId;
    }

    public void setReservationId(String reservationId) {
        this.reservationId = reservationId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getParkingPass() {
        return parkingPass;
    }

    public void setParkingPass(String parkingPass) {
        this.parkingPass = parkingPass;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public void setConfirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public String getGateCode() {
        return gateCode;
    }

    public void setGateCode(String gateCode) {
        this.gateCode = gateCode;
    }

    public String getProviderLogo() {
        return providerLogo;
    }

    public void setProviderLogo(String providerLogo) {
        this.providerLogo = providerLogo;
    }

    /**
     * Converts the stored text on every call; the result is not cached.
     */
    public long getStartTimestamp() {
        return TimeUtils.convertTimestampToMillis(startTimestamp);
    }

    /**
     * Turns milliseconds into timestamp text before storing it, so a value set here and read back
     * passes through both conversions.
     */
    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = TimeUtils.convertMillisToTimestamp(startTimestamp);
    }

    public long getEndTimestamp() {
        return TimeUtils.convertTimestampToMillis(endTimestamp);
    }

    /**
     * Same conversion as setStartTimestamp, applied to the expected end.
     */
    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = TimeUtils.convertMillisToTimestamp(endTimestamp);
    }

    public ParkingTransaction getProviderTransaction() {
        return providerTransaction;
    }

    public void setProviderTransaction(ParkingTransaction providerTransaction) {
        this.providerTransaction = providerTransaction;
    }

    public BillingTransaction getBillingTransaction() {
        return billingTransaction;
    }

    public void setBillingTransaction(BillingTransaction billingTransaction) {
        this.billingTransaction = billingTransaction;
    }

    public String getParkingExtendedByReservationId() {
        return parkingExtendedByReservationId;
    }

    public void setParkingExtendedByReservationId(String parkingExtendedByReservationId) {
        this.parkingExtendedByReservationId = parkingExtendedByReservationId;
    }
}
