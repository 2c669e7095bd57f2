/*
 * Wraps a Country so it can be carried in an Android Parcel, writing and reading its code, name
 * and alpha2 with Parceler identity tracking. writeToParcel and the CREATOR each start a new
 * IdentityCollection. write and read use it so that an instance seen again is stored as a
 * back-reference key instead of its fields. The field order in write must match the order in read.
 */
package io.moj.mobile.android.motion.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Country$$Parcelable
    implements Parcelable, ParcelWrapper<io.moj.mobile.android.motion.data.model.Country>
{
  public static final Creator$$0 CREATOR = new Creator$$0();
  private io.moj.mobile.android.motion.data.model.Country country;

  public Country$$Parcelable(io.moj.mobile.android.motion.data.model.Country country$$1) {
    country = country$$1;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
      write(country, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(io.moj.mobile.android.motion.data.model.Country object$$0, android.os.Parcel parcel$$0, int parcelableFlags$$0, IdentityCollection identity$$0) {
    // A key other than -1 means this instance was already written in this pass, so only its key is
    // stored.
    int identityKey$$1 = identity$$0.getKey(object$$0);
    if (identityKey$$1 != -1) {
      parcel$$0.writeInt(identityKey$$1);
    } else {
      // A new instance stores its newly assigned key first, then its fields in the order read
      // expects.
      parcel$$0.writeInt(identity$$0.put(object$$0));
      parcel$$0.writeInt(object$$0.code);
      parcel$$0.writeString(object$$0.name);
      parcel$$0.writeString(object$$0.alpha2);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public io.moj.mobile.android.motion.data.model.Country getParcel() {
    return country;
  }

  public static io.moj.mobile.android.motion.data.model.Country read(android.os.Parcel parcel$$1, IdentityCollection identity$$1) {
    int read$$0 = parcel$$1.readInt();
    // A known key is a back-reference to an instance already read. If the key is reserved but has
    // no object yet, a cycle exists and reading stops.
    if (identity$$1.containsKey(read$$0)) {
      if (identity$$1.isReserved(read$$0)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (io.moj.mobile.android.motion.data.model.Country) identity$$1.get(read$$0);
    }
    int reservation$$0 = identity$$1.reserve();
    io.moj.mobile.android.motion.data.model.Country country$$0 = new io.moj.mobile.android.motion.data.model.Country();
    // The new object is registered under its reserved key before its fields are read, so later
    // back-references to it resolve.
    identity$$1.put(reservation$$0, country$$0);
    country$$0.code = parcel$$1.readInt();
    country$$0.name = parcel$$1.readString();
    country$$0.alpha2 = parcel$$1.readString();
    return country$$0;
  }

  public static final class Creator$$0
      implements Parcelable.Creator<Country$$Parcelable>
  {

    @Override
    public Country$$Parcelable createFromParcel(android.os.Parcel parcel$$2) {
      return new Country$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public Country$$Parcelable[] newArray(int size) {
      return new Country$$Parcelable[size];
    }
  }
}
