package io.moj.mobile.android.motion.data.model.parking;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * What the user was billed for a reservation, as opposed to the provider's ParkingTransaction.
 * Fields are package-private because BillingTransaction$$Parcelable reads and writes them directly.
 */
@Parcel
public class BillingTransaction {

    @SerializedName("Id")
    String id;
    @SerializedName("Amount")
    double amount;
    @SerializedName("CurrencyCode")
    String currencyCode;

    public double getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
