/*
 * Flattens a BillingTransaction into an Android Parcel and rebuilds it. writeToParcel and
 * createFromParcel each start a fresh IdentityCollection and pass it to the static write or read.
 * Other wrappers can call write and read with a collection they share, so one instance that
 * appears twice is sent once. Each record is an int key, followed by id, amount and currencyCode
 * in that order when the instance has not been seen before.
 */
package io.moj.mobile.android.motion.data.model.parking;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcelable wrapper for BillingTransaction; write and read must handle the same fields in the
 * same order.
 */
public class BillingTransaction$$Parcelable implements Parcelable, ParcelWrapper<BillingTransaction>
{
  private BillingTransaction transaction;
  
  public BillingTransaction$$Parcelable(BillingTransaction transaction)
  {
    this.transaction = transaction;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public BillingTransaction getParcel()
  {
    return transaction;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    IdentityCollection identityMap = new IdentityCollection();
    // A new collection for each top-level write means keys only match repeats within this one
    // parcel.
    write(transaction, parcel, flags, identityMap);
  }
  
  public static void write(BillingTransaction transaction, Parcel parcel, int flags, IdentityCollection identityMap)
  {
    // An instance already in the map (null is key 0) is written as its key alone.
    int identity = identityMap.getKey(transaction);
    if (identity != -1)
    {
      parcel.writeInt(identity);
    }
    else
    {
      // put assigns the instance its key, and the key is written first. read can then register the
      // new object under the same key before it reads any fields.
      parcel.writeInt(identityMap.put(transaction));
      parcel.writeString(transaction.id);
      parcel.writeDouble(transaction.amount);
      parcel.writeString(transaction.currencyCode);
    }
  }

  public static BillingTransaction read(Parcel parcel, IdentityCollection identityMap)
  {
    int identity = parcel.readInt();
    BillingTransaction transaction;
    if (identityMap.containsKey(identity))
    {
      if (identityMap.isReserved(identity)) { throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory."); }
      transaction = (BillingTransaction) identityMap.get(identity);
    }
    else
    {
      // Registered before its fields are read, so later references to this key resolve to it.
      int reservation = identityMap.reserve();
      transaction = new BillingTransaction();
      identityMap.put(reservation, transaction);
      // Fields are read in the exact order write emitted them. A Parcel holds no field names, so a
      // mismatch would shift every later value.
      transaction.id = parcel.readString();
      transaction.amount = parcel.readDouble();
      transaction.currencyCode = parcel.readString();
    }
    return transaction;
  }
  
  public static final Creator$$1 CREATOR = new Creator$$1();

  public static final class Creator$$1 implements Parcelable.Creator<BillingTransaction$$Parcelable>
  {
    public BillingTransaction$$Parcelable createFromParcel(Parcel parcel)
    {
      // Each parcel rebuilt through CREATOR gets its own collection, matching the fresh one
      // writeToParcel used.
      return new BillingTransaction$$Parcelable(read(parcel, new IdentityCollection()));
    }

    public BillingTransaction$$Parcelable[] newArray(int size)
    {
      return new BillingTransaction$$Parcelable[size];
    }
  }
}
