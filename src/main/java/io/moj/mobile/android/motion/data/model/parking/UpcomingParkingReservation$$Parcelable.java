/*
 * Flattens an UpcomingParkingReservation into an Android Parcel and rebuilds it, along with its
 * nested Pop, BillingTransaction and ParkingTransaction objects. The layout matches the
 * past-reservation parcel field for field, since both classes inherit every field from
 * ParkingReservation. A single IdentityCollection, created by writeToParcel or the CREATOR, is
 * threaded through all nested calls so that shared instances are written once. read must consume
 * values in exactly the order write produced them.
 */
package io.moj.mobile.android.motion.data.model.parking;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UpcomingParkingReservation$$Parcelable implements Parcelable, ParcelWrapper<UpcomingParkingReservation>
{
  private UpcomingParkingReservation upcomingParkingReservation;
  
  public UpcomingParkingReservation$$Parcelable(UpcomingParkingReservation upcomingParkingReservation)
  {
    this.upcomingParkingReservation = upcomingParkingReservation;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public UpcomingParkingReservation getParcel()
  {
    return upcomingParkingReservation;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    IdentityCollection identityMap = new IdentityCollection();
    write(upcomingParkingReservation, parcel, flags, identityMap);
  }
  
  public static void write(UpcomingParkingReservation reservation, Parcel parcel, int flags, IdentityCollection identityMap)
  {
    // getKey gives -1 for an instance not yet written in this parcel. Any other value is its
    // existing key, and only that key is emitted.
    int identity = identityMap.getKey(reservation);
    if (identity != -1)
    {
      parcel.writeInt(identity);
    }
    else
    {
      parcel.writeInt(identityMap.put(reservation));
      parcel.writeString(reservation.confirmationCode);
      // Nested writers share the identity map, so a ParkingTransaction or Pop referenced from
      // several places is written in full only once.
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
      // A null _id becomes the marker -1 with no long after it. A present _id becomes 1 followed
      // by its value, so the reader knows whether a long follows.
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
  
  public static UpcomingParkingReservation read(Parcel parcel, IdentityCollection identityMap)
  {
    int identity = parcel.readInt();
    UpcomingParkingReservation reservation;
    if (identityMap.containsKey(identity))
    {
      // Reaching a key that is still reserved means this reservation is referenced from inside its
      // own unfinished nested data, and reading stops with an exception.
      if (identityMap.isReserved(identity)) { throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory."); }
      reservation = (UpcomingParkingReservation) identityMap.get(identity);
    }
    else
    {
      // Reserving the key and storing the bare instance before the fields are read lets nested
      // readers resolve a reference back to this reservation.
      int reservedKey = identityMap.reserve();
      reservation = new UpcomingParkingReservation();
      identityMap.put(reservedKey, reservation);
      reservation.confirmationCode = parcel.readString();
      // Each nested reader consumes its own key and fields from the same parcel position where
      // write placed them.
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
      // A negative marker means _id is null. Otherwise one long follows; for example, marker 1
      // followed by 7 restores _id as 7.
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
  
  public static final Creator$$9 CREATOR = new Creator$$9();

  public static final class Creator$$9 implements Parcelable.Creator<UpcomingParkingReservation$$Parcelable>
  {
    public UpcomingParkingReservation$$Parcelable createFromParcel(Parcel parcel)
    {
      // A new empty identity map is used for each top-level unparcel, so keys from separate
      // parcels never mix.
      return new UpcomingParkingReservation$$Parcelable(UpcomingParkingReservation$$Parcelable.read(parcel, new IdentityCollection()));
    }
    
    public UpcomingParkingReservation$$Parcelable[] newArray(int size)
    {
      return new UpcomingParkingReservation$$Parcelable[size];
    }
  }
}
