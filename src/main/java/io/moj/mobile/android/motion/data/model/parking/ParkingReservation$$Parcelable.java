/*
 * Lets a ParkingReservation travel in an Android Parcel through the Parceler library. The wrapper
 * holds one instance, writeToParcel flattens it field by field, and CREATOR rebuilds it with read.
 * Both directions share an IdentityCollection, so an object met twice is written once and later
 * referenced only by its integer key. Nested Pop, BillingTransaction and ParkingTransaction values
 * go through their own wrappers with that same collection. write and read must visit the fields in
 * exactly the same order, because the parcel stores no field names.
 */
package io.moj.mobile.android.motion.data.model.parking;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ParkingReservation$$Parcelable implements Parcelable, ParcelWrapper<io.moj.mobile.android.motion.data.model.parking.ParkingReservation> {

    private io.moj.mobile.android.motion.data.model.parking.ParkingReservation parkingReservation$$12;

    /**
     * Android looks up this static CREATOR by name when unparcelling.
     */
    public static final Creator$$4 CREATOR = new Creator$$4();

    public ParkingReservation$$Parcelable(io.moj.mobile.android.motion.data.model.parking.ParkingReservation parkingReservation$$12) {
        this.parkingReservation$$12 = parkingReservation$$12;
    }

    public void writeToParcel(Parcel parcel$$21, int flags) {
        // Each top-level write starts a fresh identity collection, so shared objects are tracked
        // only within one parcel.
        write(parkingReservation$$12, parcel$$21, flags, new IdentityCollection());
    }

    public static void write(io.moj.mobile.android.motion.data.model.parking.ParkingReservation parkingReservation$$13, Parcel parcel$$22, int flags, IdentityCollection identityMap$$18) {
        // getKey returns -1 for an object not yet written. A known object is written as its key
        // alone, and none of its fields are repeated.
        int identity$$20 = identityMap$$18.getKey(parkingReservation$$13);
        if (identity$$20 != -1) {
            parcel$$22.writeInt(identity$$20);
        } else {
            // put assigns the new key, which goes first so that read can register the instance
            // before reading any of its fields.
            parcel$$22.writeInt(identityMap$$18.put(parkingReservation$$13));
            parcel$$22.writeString(parkingReservation$$13.confirmationCode);
            Pop$$Parcelable.write(parkingReservation$$13.parkingPop, parcel$$22, flags, identityMap$$18);
            parcel$$22.writeString(parkingReservation$$13.parkingPass);
            BillingTransaction$$Parcelable.write(parkingReservation$$13.billingTransaction, parcel$$22, flags, identityMap$$18);
            parcel$$22.writeString(parkingReservation$$13.parkingLocationId);
            parcel$$22.writeString(parkingReservation$$13.userId);
            parcel$$22.writeString(parkingReservation$$13.gateCode);
            parcel$$22.writeString(parkingReservation$$13.parkingExtendedByReservationId);
            ParkingTransaction$$Parcelable.write(parkingReservation$$13.providerTransaction, parcel$$22, flags, identityMap$$18);
            parcel$$22.writeString(parkingReservation$$13.reservationId);
            parcel$$22.writeString(parkingReservation$$13.qrCode);
            // Marker for the nullable Long: -1 means null, and 1 means a long follows. Example: an
            // _id of 42 writes 1 and then 42, while a null _id writes only -1.
            if (parkingReservation$$13._id == null) {
                parcel$$22.writeInt(-1);
            } else {
                parcel$$22.writeInt(1);
                parcel$$22.writeLong(parkingReservation$$13._id);
            }
            parcel$$22.writeString(parkingReservation$$13.Id);
            parcel$$22.writeString(parkingReservation$$13.providerLogo);
            parcel$$22.writeString(parkingReservation$$13.endTimestamp);
            parcel$$22.writeString(parkingReservation$$13.startTimestamp);
        }
    }

    public int describeContents() {
        return 0;
    }

    public io.moj.mobile.android.motion.data.model.parking.ParkingReservation getParcel() {
        return parkingReservation$$12;
    }

    /**
     * Reads the key first. A key already in the collection returns the earlier instance, and no
     * fields are read for it.
     */
    public static io.moj.mobile.android.motion.data.model.parking.ParkingReservation read(Parcel parcel$$23, IdentityCollection identityMap$$19) {
        io.moj.mobile.android.motion.data.model.parking.ParkingReservation parkingReservation;
        int identity$$21 = parcel$$23.readInt();
        if (identityMap$$19.containsKey(identity$$21)) {
            // A key that is still reserved points to an instance not yet built, so read throws
            // rather than return it.
            if (identityMap$$19.isReserved(identity$$21)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            parkingReservation = (io.moj.mobile.android.motion.data.model.parking.ParkingReservation)identityMap$$19.get(identity$$21);
        } else {
            io.moj.mobile.android.motion.data.model.parking.ParkingReservation parkingReservation$$14;
            // The key is reserved and the empty instance stored before any nested read. A nested
            // value that refers back to this reservation then resolves to this same object.
            int reservation$$28 = identityMap$$19.reserve();
            parkingReservation$$14 = new io.moj.mobile.android.motion.data.model.parking.ParkingReservation();
            identityMap$$19.put(reservation$$28, parkingReservation$$14);
            parkingReservation$$14.confirmationCode = parcel$$23.readString();
            Pop pop$$26 = Pop$$Parcelable.read(parcel$$23, identityMap$$19);
            parkingReservation$$14.parkingPop = pop$$26;
            parkingReservation$$14.parkingPass = parcel$$23.readString();
            BillingTransaction billingTransaction$$8 = BillingTransaction$$Parcelable.read(parcel$$23, identityMap$$19);
            parkingReservation$$14.billingTransaction = billingTransaction$$8;
            parkingReservation$$14.parkingLocationId = parcel$$23.readString();
            parkingReservation$$14.userId = parcel$$23.readString();
            parkingReservation$$14.gateCode = parcel$$23.readString();
            parkingReservation$$14.parkingExtendedByReservationId = parcel$$23.readString();
            ParkingTransaction parkingTransaction$$8 = ParkingTransaction$$Parcelable.read(parcel$$23, identityMap$$19);
            parkingReservation$$14.providerTransaction = parkingTransaction$$8;
            parkingReservation$$14.reservationId = parcel$$23.readString();
            parkingReservation$$14.qrCode = parcel$$23.readString();
            int int$$16 = parcel$$23.readInt();
            // Mirrors the marker from write: any non-negative marker means a long follows, and -1
            // gives null.
            Long long$$10 = (int$$16 >= 0 ? Long.valueOf(parcel$$23.readLong()) : null);
            parkingReservation$$14._id = long$$10;
            parkingReservation$$14.Id = parcel$$23.readString();
            parkingReservation$$14.providerLogo = parcel$$23.readString();
            parkingReservation$$14.endTimestamp = parcel$$23.readString();
            parkingReservation$$14.startTimestamp = parcel$$23.readString();
            parkingReservation = parkingReservation$$14;
        }
        return parkingReservation;
    }

    public static final class Creator$$4 implements Parcelable.Creator<io.moj.mobile.android.motion.data.model.parking.ParkingReservation$$Parcelable> {

        public ParkingReservation$$Parcelable createFromParcel(Parcel parcel$$24) {
            // Each createFromParcel starts its own identity collection, matching writeToParcel.
            return new ParkingReservation$$Parcelable(read(parcel$$24, new IdentityCollection()));
        }

        public ParkingReservation$$Parcelable[] newArray(int size) {
            return new ParkingReservation$$Parcelable[size];
        }
    }

}
