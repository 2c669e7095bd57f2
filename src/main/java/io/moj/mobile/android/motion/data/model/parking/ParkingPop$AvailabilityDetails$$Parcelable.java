/*
 * Flattens a ParkingPop.AvailabilityDetails into an Android Parcel and rebuilds it.
 * ParkingPop$$Parcelable calls the static write and read with its own IdentityCollection.
 * writeToParcel and createFromParcel start a fresh collection when the details are sent alone.
 * After the int key, an instance seen for the first time is written as endTime, an amount marker
 * with its optional double, startTime and expectedCurrency.
 */
package io.moj.mobile.android.motion.data.model.parking;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcelable wrapper for ParkingPop.AvailabilityDetails; a null amount is written as marker -1.
 */
public class ParkingPop$AvailabilityDetails$$Parcelable implements Parcelable, ParcelWrapper<ParkingPop.AvailabilityDetails>
{
  private ParkingPop.AvailabilityDetails details;
  
  public ParkingPop$AvailabilityDetails$$Parcelable(ParkingPop.AvailabilityDetails details)
  {
    this.details = details;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public ParkingPop.AvailabilityDetails getParcel()
  {
    return details;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    IdentityCollection identityMap = new IdentityCollection();
    write(details, parcel, flags, identityMap);
  }
  
  public static void write(ParkingPop.AvailabilityDetails details, Parcel parcel, int flags, IdentityCollection identityMap)
  {
    // An instance already in the map (null is key 0) is written as its key alone.
    int identity = identityMap.getKey(details);
    if (identity != -1)
    {
      parcel.writeInt(identity);
    }
    else
    {
      parcel.writeInt(identityMap.put(details));
      parcel.writeString(details.endTime);
      // Parcel has no null double, so a marker int comes before the amount. A null amount is -1
      // alone; 12.5 is written as 1, 12.5.
      if (details.expectedAmount == null)
      {
        parcel.writeInt(-1);
      }
      else
      {
        parcel.writeInt(1);
        parcel.writeDouble(details.expectedAmount);
      }
      parcel.writeString(details.startTime);
      parcel.writeString(details.expectedCurrency);
    }
  }

  public static ParkingPop.AvailabilityDetails read(Parcel parcel, IdentityCollection identityMap)
  {
    int identity = parcel.readInt();
    ParkingPop.AvailabilityDetails details;
    // A key already in the collection points to an instance read earlier in this same parcel. That
    // instance is returned as is, so shared references stay shared.
    if (identityMap.containsKey(identity))
    {
      if (identityMap.isReserved(identity)) { throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory."); }
      details = (ParkingPop.AvailabilityDetails) identityMap.get(identity);
    }
    else
    {
      // Registered before its fields are read, so later references to this key resolve to it.
      int reservation = identityMap.reserve();
      details = new ParkingPop.AvailabilityDetails();
      identityMap.put(reservation, details);
      // endTime comes first because write emitted it first. The order that must match is the write
      // order, not the order the fields are declared.
      details.endTime = parcel.readString();
      int expectedAmountMarker = parcel.readInt();
      // A negative marker means no double follows. Any other marker is followed by the double,
      // which is boxed back into a Double.
      details.expectedAmount = (expectedAmountMarker < 0 ? null : Double.valueOf(parcel.readDouble()));
      details.startTime = parcel.readString();
      details.expectedCurrency = parcel.readString();
    }
    return details;
  }
  
  public static final Creator$$7 CREATOR = new Creator$$7();

  public static final class Creator$$7 implements Parcelable.Creator<ParkingPop$AvailabilityDetails$$Parcelable>
  {
    public ParkingPop$AvailabilityDetails$$Parcelable createFromParcel(Parcel parcel)
    {
      // A fresh collection for each top-level read keeps keys from an earlier parcel from
      // matching.
      return new ParkingPop$AvailabilityDetails$$Parcelable(read(parcel, new IdentityCollection()));
    }

    public ParkingPop$AvailabilityDetails$$Parcelable[] newArray(int size)
    {
      return new ParkingPop$AvailabilityDetails$$Parcelable[size];
    }
  }
}
