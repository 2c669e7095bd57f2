/*
 * Flattens a ParkingTransaction into an Android Parcel and rebuilds it, wrapping the object so it
 * can travel as a Parcelable. writeToParcel and the CREATOR each start a fresh IdentityCollection.
 * The static write and read take that map as a parameter, so a larger object that embeds a
 * transaction shares one map with it, and an instance met twice is written once and afterwards
 * only as its int key.
 */
package io.moj.mobile.android.motion.data.model.parking;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ParkingTransaction$$Parcelable implements Parcelable, ParcelWrapper<ParkingTransaction>
{
  private ParkingTransaction parkingTransaction;
  
  public ParkingTransaction$$Parcelable(ParkingTransaction parkingTransaction)
  {
    this.parkingTransaction = parkingTransaction;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public ParkingTransaction getParcel()
  {
    return parkingTransaction;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    IdentityCollection identityMap = new IdentityCollection();
    write(parkingTransaction, parcel, flags, identityMap);
  }
  
  /**
   * If this instance already has a key in the map, only that key is written. Otherwise the new key
   * is written, then the six fields, in an order that read must follow exactly.
   */
  public static void write(ParkingTransaction transaction, Parcel parcel, int flags, IdentityCollection identityMap)
  {
    int identity = identityMap.getKey(transaction);
    if (identity != -1)
    {
      parcel.writeInt(identity);
    }
    else
    {
      parcel.writeInt(identityMap.put(transaction));
      parcel.writeString(transaction.dateTime);
      parcel.writeDouble(transaction.netAmount);
      parcel.writeString(transaction.cancellationReason);
      parcel.writeString(transaction.currency);
      parcel.writeString(transaction.id);
      parcel.writeDouble(transaction.grossAmount);
    }
  }

  public static ParkingTransaction read(Parcel parcel, IdentityCollection identityMap)
  {
    // The leading int is either a key already seen in this parcel or a new key followed by the
    // field data.
    int identity = parcel.readInt();
    ParkingTransaction transaction;
    if (identityMap.containsKey(identity))
    {
      // A key that is still reserved belongs to an object whose fields are not finished, so a back
      // reference to it cannot be served and the read stops with an exception.
      if (identityMap.isReserved(identity)) { throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory."); }
      transaction = (ParkingTransaction) identityMap.get(identity);
    }
    else
    {
      // The empty instance is registered under its reserved key before any field is read, so a
      // later reference to the same key returns this object.
      int reservation = identityMap.reserve();
      transaction = new ParkingTransaction();
      identityMap.put(reservation, transaction);
      // The reads follow the write order: dateTime, netAmount, cancellationReason, currency, id,
      // grossAmount. Swapping any two would shift every later value into the wrong field.
      transaction.dateTime = parcel.readString();
      transaction.netAmount = parcel.readDouble();
      transaction.cancellationReason = parcel.readString();
      transaction.currency = parcel.readString();
      transaction.id = parcel.readString();
      transaction.grossAmount = parcel.readDouble();
    }
    return transaction;
  }
  
  public static final Creator$$5 CREATOR = new Creator$$5();

  public static final class Creator$$5 implements Parcelable.Creator<ParkingTransaction$$Parcelable>
  {
    public ParkingTransaction$$Parcelable createFromParcel(Parcel parcel)
    {
      // Each top-level unparcel starts from an empty identity map, matching the fresh map used by
      // writeToParcel.
      return new ParkingTransaction$$Parcelable(read(parcel, new IdentityCollection()));
    }

    public ParkingTransaction$$Parcelable[] newArray(int size)
    {
      return new ParkingTransaction$$Parcelable[size];
    }
  }
}
