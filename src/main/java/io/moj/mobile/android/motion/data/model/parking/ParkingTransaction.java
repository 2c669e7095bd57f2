/*
 * Holds one parking payment record that Gson fills from capitalized JSON keys: net and gross
 * amounts, currency, id, cancellation reason and a timestamp string. Because of the @Parcel
 * annotation, ParkingTransaction$$Parcelable sets and reads the package-private fields directly,
 * not through the accessors. equals and hashCode both cover all six fields, so two records are
 * equal only when every value matches.
 */
package io.moj.mobile.android.motion.data.model.parking;

import com.google.gson.annotations.SerializedName;

import io.moj.java.sdk.utils.TimeUtils;

import org.parceler.Parcel;

@Parcel
public class ParkingTransaction {

    @SerializedName("Id")
    String id;
    @SerializedName("NetAmount")
    double netAmount;
    @SerializedName("DateTime")
    String dateTime;
    @SerializedName("GrossAmount")
    double grossAmount;
    @SerializedName("Currency")
    String currency;
    @SerializedName("CancellationReason")
    String cancellationReason;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public double getNetAmount() {
        return netAmount;
    }

    public void setNetAmount(double netAmount) {
        this.netAmount = netAmount;
    }

    /**
     * Converts the stored timestamp string to epoch milliseconds through TimeUtils on every call.
     * setDateTime does the reverse conversion, so only the string form is ever kept in the object.
     */
    public long getDateTime() {
        long unixTime = TimeUtils.convertTimestampToMillis(dateTime);
        return unixTime;
    }

    public void setDateTime(long unixTime) {
        dateTime = TimeUtils.convertMillisToTimestamp(unixTime);
    }

    public double getGrossAmount() {
        return grossAmount;
    }

    public void setGrossAmount(double grossAmount) {
        this.grossAmount = grossAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCancellationReason() {
        return cancellationReason;
    }

    public void setCancellationReason(String cancellationReason) {
        this.cancellationReason = cancellationReason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ParkingTransaction)) return false;

        ParkingTransaction that = (ParkingTransaction) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the raw-bit hashing in hashCode, so equal objects always hash alike.
        if (Double.compare(that.netAmount, netAmount) != 0) return false;
        if (Double.compare(that.grossAmount, grossAmount) != 0) return false;
        // Each string is compared null-safely: two nulls count as equal, and a null never equals a
        // non-null value.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (dateTime != null ? !dateTime.equals(that.dateTime) : that.dateTime != null) return false;
        if (currency != null ? !currency.equals(that.currency) : that.currency != null) return false;
        return cancellationReason != null ? cancellationReason.equals(that.cancellationReason) : that.cancellationReason == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds the fields into one value in a fixed order, multiplying by 31 before each new
        // term. With all strings null and both amounts 0.0, every term is 0, so the result is 0.
        result = id != null ? id.hashCode() : 0;
        // A double is reduced to an int by XORing the high and low 32 bits of its raw bit pattern.
        temp = Double.doubleToLongBits(netAmount);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (dateTime != null ? dateTime.hashCode() : 0);
        temp = Double.doubleToLongBits(grossAmount);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + (cancellationReason != null ? cancellationReason.hashCode() : 0);
        return result;
    }
}
