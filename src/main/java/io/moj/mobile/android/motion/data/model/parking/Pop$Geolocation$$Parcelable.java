/*
 * Flattens a Pop.Geolocation into an Android Parcel and rebuilds it, keeping a missing latitude or
 * longitude null. Pop$$Parcelable and ParkingPop$$Parcelable call the static write and read with
 * their shared IdentityCollection. writeToParcel and createFromParcel start a new collection for a
 * geolocation sent alone. After the int key, each coordinate is a marker int, followed by the
 * double only when the marker is 1.
 */
package io.moj.mobile.android.motion.data.model.parking;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcelable wrapper for Pop.Geolocation; a null coordinate is written as marker -1.
 */
public class Pop$Geolocation$$Parcelable implements Parcelable, ParcelWrapper<Pop.Geolocation>
{
  private Pop.Geolocation geolocation;
  
  public Pop$Geolocation$$Parcelable(Pop.Geolocation geolocation)
  {
    this.geolocation = geolocation;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public Pop.Geolocation getParcel()
  {
    return geolocation;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    IdentityCollection identityMap = new IdentityCollection();
    write(geolocation, parcel, flags, identityMap);
  }
  
  public static void write(Pop.Geolocation geolocation, Parcel parcel, int flags, IdentityCollection identityMap)
  {
    // An instance already in the map (null is key 0) is written as its key alone.
    int identity = identityMap.getKey(geolocation);
    if (identity != -1)
    {
      parcel.writeInt(identity);
    }
    else
    {
      parcel.writeInt(identityMap.put(geolocation));
      // Each coordinate has its own marker. Latitude 49.2 with no longitude is written as 1, 49.2,
      // -1.
      if (geolocation.latitude == null)
      {
        parcel.writeInt(-1);
      }
      else
      {
        parcel.writeInt(1);
        parcel.writeDouble(geolocation.latitude);
      }
      if (geolocation.longitude == null)
      {
        parcel.writeInt(-1);
      }
      else
      {
        parcel.writeInt(1);
        parcel.writeDouble(geolocation.longitude);
      }
    }
  }

  public static Pop.Geolocation read(Parcel parcel, IdentityCollection identityMap)
  {
    int identity = parcel.readInt();
    Pop.Geolocation geolocation;
    // A key seen earlier in the same parcel returns the object already rebuilt, and no coordinates
    // are read.
    if (identityMap.containsKey(identity))
    {
      if (identityMap.isReserved(identity)) { throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory."); }
      geolocation = (Pop.Geolocation) identityMap.get(identity);
    }
    else
    {
      // Registered before its fields are read, so later references to this key resolve to it.
      int reservation = identityMap.reserve();
      geolocation = new Pop.Geolocation();
      identityMap.put(reservation, geolocation);
      // Markers are read latitude first, then longitude, as they were written. Reading longitude
      // first would take latitude's marker and double as its own.
      int latitudeMarker = parcel.readInt();
      // A negative marker leaves the coordinate null and reads no double. A null latitude
      // therefore takes one int and no placeholder value.
      geolocation.latitude = (latitudeMarker < 0 ? null : Double.valueOf(parcel.readDouble()));
      int longitudeMarker = parcel.readInt();
      geolocation.longitude = (longitudeMarker < 0 ? null : Double.valueOf(parcel.readDouble()));
    }
    return geolocation;
  }
  
  public static final Creator$$2 CREATOR = new Creator$$2();

  public static final class Creator$$2 implements Parcelable.Creator<Pop$Geolocation$$Parcelable>
  {
    public Pop$Geolocation$$Parcelable createFromParcel(Parcel parcel)
    {
      return new Pop$Geolocation$$Parcelable(read(parcel, new IdentityCollection()));
    }

    public Pop$Geolocation$$Parcelable[] newArray(int size)
    {
      return new Pop$Geolocation$$Parcelable[size];
    }
  }
}
