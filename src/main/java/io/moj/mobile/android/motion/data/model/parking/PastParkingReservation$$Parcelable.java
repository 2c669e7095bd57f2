/*
 * Flattens a PastParkingReservation into an Android Parcel and rebuilds it, including its nested
 * Pop, BillingTransaction and ParkingTransaction objects. The top-level writeToParcel and the
 * CREATOR each create one IdentityCollection and pass it down to the nested writers and readers.
 * That way an object reachable twice is written once and is then referred to by key. The fields
 * come from ParkingReservation, since this subclass declares none, and each is read back at the
 * same position it was written.
 */
package io.moj.mobile.android.motion.data.model.parking;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PastParkingReservation$$Parcelable implements Parcelable, ParcelWrapper<PastParkingReservation>
{
  private PastParkingReservation pastParkingReservation;
  
  public PastParkingReservation$$Parcelable(PastParkingReservation pastParkingReservation)
  {
    this.pastParkingReservation = pastParkingReservation;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public PastParkingReservation getParcel()
  {
    return pastParkingReservation;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    IdentityCollection identityMap = new IdentityCollection();
    write(pastParkingReservation, parcel, flags, identityMap);
  }
  
  public static void write(PastParkingReservation reservation, Parcel parcel, int flags, IdentityCollection identityMap)
  {
    // A result of -1 from getKey means this instance has not yet been written into this parcel.
    int identity = identityMap.getKey(reservation);
    if (identity != -1)
    {
      parcel.writeInt(identity);
    }
    else
    {
      parcel.writeInt(identityMap.put(reservation));
      parcel.writeString(reservation.confirmationCode);
      // Nested objects are written inline with the shared identity map, so their data sits between
      // the surrounding strings. read must call the matching reader at exactly this point.
      Pop$$Parcelable.write(reservation.parkingPop, parcel, flags, identityMap);
      parcel.writeString(reservation.parkingPass);
      BillingTransaction$$Parcelable.write(reservation.billingTransaction, parcel, flags, identityMap);
      parcel.writeString(reservation.parkingLocationId);
      parcel.writeString(reservation.userId);
      parcel.writeString(reservation.gateCode);
      parcel.writeString(reservation.parkingExtendedByReservationId);
      ParkingTransaction$$Parcelable.write(reservation.providerTransaction, parcel, flags, identityMap);
      parcel.writeString(reservation.reservationId);
      parcel.writeString(reservation.qrCode);
      // The nullable Long is written as a marker int: -1 for null, or 1 followed by the long
      // value. A bare long could not carry null.
      if (reservation._id == null)
      {
        parcel.writeInt(-1);
      }
      else
      {
        parcel.writeInt(1);
        parcel.writeLong(reservation._id.longValue());
      }
      parcel.writeString(reservation.Id);
      parcel.writeString(reservation.providerLogo);
      parcel.writeString(reservation.endTimestamp);
      parcel.writeString(reservation.startTimestamp);
    }
  }
  
  public static PastParkingReservation read(Parcel parcel, IdentityCollection identityMap)
  {
    int identity = parcel.readInt();
    PastParkingReservation reservation;
    if (identityMap.containsKey(identity))
    {
      // A reserved key means a nested object pointed back to this reservation before its fields
      // were filled. The read cannot return a finished instance, so it throws.
      if (identityMap.isReserved(identity)) { throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory."); }
      reservation = (PastParkingReservation) identityMap.get(identity);
    }
    else
    {
      // The empty reservation is registered under its key before the nested readers run. A nested
      // object that refers back by key then gets this same instance.
      int reservedKey = identityMap.reserve();
      reservation = new PastParkingReservation();
      identityMap.put(reservedKey, reservation);
      reservation.confirmationCode = parcel.readString();
      reservation.parkingPop = Pop$$Parcelable.read(parcel, identityMap);
      reservation.parkingPass = parcel.readString();
      reservation.billingTransaction = BillingTransaction$$Parcelable.read(parcel, identityMap);
      reservation.parkingLocationId = parcel.readString();
      reservation.userId = parcel.readString();
      reservation.gateCode = parcel.readString();
      reservation.parkingExtendedByReservationId = parcel.readString();
      reservation.providerTransaction = ParkingTransaction$$Parcelable.read(parcel, identityMap);
      reservation.reservationId = parcel.readString();
      reservation.qrCode = parcel.readString();
      // Any negative marker decodes as null. Otherwise the next long is the value, so marker 1
      // followed by 42 gives an _id of 42.
      int idMarker = parcel.readInt();
      Long localId;
      if (idMarker < 0) {
        localId = null;
      }
      else {
        localId = Long.valueOf(parcel.readLong());
      }
      reservation._id = localId;
      reservation.Id = parcel.readString();
      reservation.providerLogo = parcel.readString();
      reservation.endTimestamp = parcel.readString();
      reservation.startTimestamp = parcel.readString();
    }
    return reservation;
  }
  
  public static final Creator$$6 CREATOR = new Creator$$6();

  public static final class Creator$$6 implements Parcelable.Creator<PastParkingReservation$$Parcelable>
  {
    public PastParkingReservation$$Parcelable createFromParcel(Parcel parcel)
    {
      // Each top-level unparcel begins with an empty identity map, mirroring the fresh map that
      // writeToParcel creates.
      return new PastParkingReservation$$Parcelable(PastParkingReservation$$Parcelable.read(parcel, new IdentityCollection()));
    }
    
    public PastParkingReservation$$Parcelable[] newArray(int size)
    {
      return new PastParkingReservation$$Parcelable[size];
    }
  }
}
