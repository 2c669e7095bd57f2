/*
 * Holds a country's name, alpha2 code and numeric code. Gson reads these by the serialized names
 * name, alpha2 and telcc, and Country$$Parcelable carries them between components.
 */
package io.moj.mobile.android.motion.data.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel
public class Country {

    @SerializedName("name")
    protected String name;
    @SerializedName("alpha2")
    protected String alpha2;
    @SerializedName("telcc")
    protected int code;

    /**
     * Needed by Country$$Parcelable.read, which creates an empty instance and then sets its fields
     * directly.
     */
    protected Country() {
    }

    public Country(String name, String alpha2, int code) {
        this.name = name;
        this.alpha2 = alpha2;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getAlpha2() {
        return alpha2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Country country = (Country) o;

        // Equality and hashCode use only code and alpha2. Two instances that differ only in name
        // are equal and hash alike.
        if (code != country.code) return false;
        return alpha2 != null ? alpha2.equals(country.alpha2) : country.alpha2 == null;
    }

    @Override
    public int hashCode() {
        int result = code;
        result = 31 * result + (alpha2 != null ? alpha2.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Country{" +
        "alpha2='" + alpha2 + '\'' +
        ", name='" + name + '\'' +
        ", code=" + code + 
        '}';
    }
    
}
