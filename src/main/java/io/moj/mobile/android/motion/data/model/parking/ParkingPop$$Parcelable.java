/*
 * Flattens a ParkingPop, including the name, address and geolocation it inherits from Pop, into an
 * Android Parcel and rebuilds it. The static write and read pass one IdentityCollection on to the
 * AvailabilityDetails and Geolocation wrappers they call, so keys stay consistent across the whole
 * object graph. When the instance is first seen, the record is an int key followed by
 * facilityPhoto, amenities, availabilityDetails, details, locationId, address, geolocation and
 * name. read consumes them in that same order.
 */
package io.moj.mobile.android.motion.data.model.parking;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcelable wrapper for ParkingPop; it writes the Pop fields too, so a field added to either
 * class needs matching write and read lines here.
 */
public class ParkingPop$$Parcelable implements Parcelable, ParcelWrapper<ParkingPop>
{
  private ParkingPop parkingPop;
  
  public ParkingPop$$Parcelable(ParkingPop parkingPop)
  {
    this.parkingPop = parkingPop;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public ParkingPop getParcel()
  {
    return parkingPop;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    IdentityCollection identityMap = new IdentityCollection();
    write(parkingPop, parcel, flags, identityMap);
  }
  
  public static void write(ParkingPop parkingPop, Parcel parcel, int flags, IdentityCollection identityMap)
  {
    // An instance already in the map (null is key 0) is written as its key alone.
    int identity = identityMap.getKey(parkingPop);
    if (identity != -1)
    {
      parcel.writeInt(identity);
    }
    else
    {
      parcel.writeInt(identityMap.put(parkingPop));
      parcel.writeString(parkingPop.facilityPhoto);
      // A null array is written as length -1, so read can tell it apart from an empty array, which
      // writes 0 and no strings. For example, {"wifi","ev"} becomes 2, "wifi", "ev".
      if (parkingPop.amenities == null)
      {
        parcel.writeInt(-1);
      }
      else
      {
        parcel.writeInt(parkingPop.amenities.length);
        for (String value : parkingPop.amenities)
        {
          parcel.writeString(value);
        }
      }
      // Nested objects go through their own wrapper with the same identityMap. A details object
      // that appears more than once in this parcel is therefore written in full once and as its
      // key after that.
      ParkingPop$AvailabilityDetails$$Parcelable.write(parkingPop.availabilityDetails, parcel, flags, identityMap);
      parcel.writeString(parkingPop.details);
      parcel.writeString(parkingPop.locationId);
      parcel.writeString(parkingPop.address);
      // The inherited Pop fields are written here directly, not through Pop$$Parcelable, so this
      // list must follow Pop's fields.
      Pop$Geolocation$$Parcelable.write(parkingPop.geolocation, parcel, flags, identityMap);
      parcel.writeString(parkingPop.name);
    }
  }

  public static ParkingPop read(Parcel parcel, IdentityCollection identityMap)
  {
    int identity = parcel.readInt();
    ParkingPop parkingPop;
    if (identityMap.containsKey(identity))
    {
      if (identityMap.isReserved(identity)) { throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory."); }
      parkingPop = (ParkingPop) identityMap.get(identity);
    }
    else
    {
      // Registered before its fields are read, so later references to this key resolve to it.
      int reservation = identityMap.reserve();
      parkingPop = new ParkingPop();
      identityMap.put(reservation, parkingPop);
      parkingPop.facilityPhoto = parcel.readString();
      int amenitiesSize = parcel.readInt();
      // Any negative size restores null; a size of 0 gives an empty array.
      if (amenitiesSize < 0)
      {
        parkingPop.amenities = null;
      }
      else
      {
        parkingPop.amenities = new String[amenitiesSize];
        for (int i = 0; i < amenitiesSize; i++)
        {
          parkingPop.amenities[i] = parcel.readString();
        }
      }
      // The nested read returns the existing instance if the next key was already seen in this
      // parcel. Otherwise it builds a new one.
      parkingPop.availabilityDetails = ParkingPop$AvailabilityDetails$$Parcelable.read(parcel, identityMap);
      parkingPop.details = parcel.readString();
      parkingPop.locationId = parcel.readString();
      parkingPop.address = parcel.readString();
      parkingPop.geolocation = Pop$Geolocation$$Parcelable.read(parcel, identityMap);
      parkingPop.name = parcel.readString();
    }
    return parkingPop;
  }
  
  public static final Creator$$8 CREATOR = new Creator$$8();

  public static final class Creator$$8 implements Parcelable.Creator<ParkingPop$$Parcelable>
  {
    public ParkingPop$$Parcelable createFromParcel(Parcel parcel)
    {
      return new ParkingPop$$Parcelable(read(parcel, new IdentityCollection()));
    }

    public ParkingPop$$Parcelable[] newArray(int size)
    {
      return new ParkingPop$$Parcelable[size];
    }
  }
}
