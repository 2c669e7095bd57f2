/*
 * Flattens a Pop into an Android Parcel and rebuilds it. The static write and read take an
 * IdentityCollection and pass it on to the Geolocation wrapper, so the whole object graph shares
 * one set of keys. writeToParcel and createFromParcel each start a new collection. For an instance
 * not yet in the collection, the record is an int key followed by address, geolocation and name.
 */
package io.moj.mobile.android.motion.data.model.parking;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcelable wrapper for Pop; write and read must handle the same fields in the same order.
 */
public class Pop$$Parcelable implements Parcelable, ParcelWrapper<Pop>
{
  private Pop pop;
  
  public Pop$$Parcelable(Pop pop)
  {
    this.pop = pop;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public Pop getParcel()
  {
    return pop;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    IdentityCollection identityMap = new IdentityCollection();
    write(pop, parcel, flags, identityMap);
  }
  
  public static void write(Pop pop, Parcel parcel, int flags, IdentityCollection identityMap)
  {
    // An instance already in the map (null is key 0) is written as its key alone.
    int identity = identityMap.getKey(pop);
    // A known instance is written as its key only. read then finds that key and returns the
    // earlier object.
    if (identity != -1)
    {
      parcel.writeInt(identity);
    }
    else
    {
      parcel.writeInt(identityMap.put(pop));
      parcel.writeString(pop.address);
      // The nested geolocation sits between Pop's own fields, so read must call Geolocation's read
      // at the same point.
      Pop$Geolocation$$Parcelable.write(pop.geolocation, parcel, flags, identityMap);
      parcel.writeString(pop.name);
    }
  }

  public static Pop read(Parcel parcel, IdentityCollection identityMap)
  {
    int identity = parcel.readInt();
    Pop pop;
    if (identityMap.containsKey(identity))
    {
      if (identityMap.isReserved(identity)) { throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory."); }
      pop = (Pop) identityMap.get(identity);
    }
    else
    {
      // Registered before its fields are read, so later references to this key resolve to it.
      int reservation = identityMap.reserve();
      // This always builds a plain Pop. A ParkingPop written by ParkingPop$$Parcelable has a
      // longer layout and is read back by that wrapper instead.
      pop = new Pop();
      identityMap.put(reservation, pop);
      pop.address = parcel.readString();
      pop.geolocation = Pop$Geolocation$$Parcelable.read(parcel, identityMap);
      pop.name = parcel.readString();
    }
    return pop;
  }
  
  public static final Creator$$3 CREATOR = new Creator$$3();

  public static final class Creator$$3 implements Parcelable.Creator<Pop$$Parcelable>
  {
    public Pop$$Parcelable createFromParcel(Parcel parcel)
    {
      return new Pop$$Parcelable(read(parcel, new IdentityCollection()));
    }

    public Pop$$Parcelable[] newArray(int size)
    {
      return new Pop$$Parcelable[size];
    }
  }
}
