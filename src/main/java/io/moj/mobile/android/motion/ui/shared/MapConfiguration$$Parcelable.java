/*
 * Carries a MapConfiguration through an Android Parcel by writing its fields in one fixed order
 * and reading them back in that same order. Both write and read use an IdentityCollection so that
 * each instance is written out in full only once per parcel. After that first time, a reference to
 * the instance writes only its id. The Creator starts each parcel with a new IdentityCollection
 * and hands the result of read to a new wrapper, so read must consume exactly what write produced,
 * in the same sequence.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

@SuppressWarnings({"unchecked", "all"})
public class MapConfiguration$$Parcelable implements Parcelable, ParcelWrapper<MapConfiguration> {

    public static final Creator$$12 CREATOR = new Creator$$12();

    private MapConfiguration mapConfiguration;

    public MapConfiguration$$Parcelable(final MapConfiguration value) {
        mapConfiguration = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        write(mapConfiguration, dest, flags, new IdentityCollection());
    }

    @Override
    public MapConfiguration getParcel() {
        return mapConfiguration;
    }

    public static void write(final MapConfiguration mapConfiguration, final Parcel dest, final int flags, IdentityCollection identityCollection) {
        // getKey gives -1 for an instance not yet written in this parcel; any other value means
        // its fields are already in the parcel, so only the id is written and the reader maps it
        // back to the same object.
        final int startId = identityCollection.getKey(mapConfiguration);
        if (startId != -1) {
            dest.writeInt(startId);
            return;
        }

        final int id = identityCollection.put(mapConfiguration);
        dest.writeInt(id);

        // Booleans go out as 1 or 0 and come back true only for exactly 1; enums go out by name,
        // with null kept as a null string. This order must match read field for field, or every
        // later value lands in the wrong field.
        dest.writeInt(mapConfiguration.rotatable ? 1 : 0);
        dest.writeString(mapConfiguration.autoCameraMode == null ? null : mapConfiguration.autoCameraMode.name());
        dest.writeParcelable(mapConfiguration.initialCamera, flags);
        dest.writeInt(mapConfiguration.showingVehicle ? 1 : 0);
        dest.writeInt(mapConfiguration.fleetStyle ? 1 : 0);
        dest.writeInt(mapConfiguration.showingGeofences ? 1 : 0);
        dest.writeInt(mapConfiguration.disableCameraOnTouch ? 1 : 0);
        dest.writeInt(mapConfiguration.fullScreen ? 1 : 0);
        dest.writeInt(mapConfiguration.showingUser ? 1 : 0);
        dest.writeString(mapConfiguration.cameraAnimation == null ? null : mapConfiguration.cameraAnimation.name());
        dest.writeInt(mapConfiguration.showingTripEvents ? 1 : 0);
        dest.writeInt(mapConfiguration.zoomable ? 1 : 0);
        dest.writeInt(mapConfiguration.locked ? 1 : 0);
    }

    public static MapConfiguration read(final Parcel in, IdentityCollection identityCollection) {
        final int id = in.readInt();
        // A known id normally returns the object already built, but a reserved id belongs to an
        // object whose reading has not finished, so meeting it again means a loop and reading
        // stops with an exception.
        if (identityCollection.containsKey(id)) {
            if (identityCollection.isReserved(id)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue." +
                        "  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (MapConfiguration) identityCollection.get(id);
        }

        // The id is reserved and the empty object is stored under it before any field is read, so
        // the id-to-object mapping exists while the fields are still being filled.
        final int reservedId = identityCollection.reserve();

        MapConfiguration object = new MapConfiguration();
        identityCollection.put(reservedId, object);
        object.rotatable = in.readInt() == 1;
        final String autoCameraMode = in.readString();
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no
        // AutoCameraMode constant.
        object.autoCameraMode = autoCameraMode == null ? null : Enum.valueOf(MapConfiguration.AutoCameraMode.class, autoCameraMode);
        // CameraPosition is a Parcelable itself, so it is read with this class's class loader to
        // resolve its type.
        object.initialCamera = (CameraPosition) in.readParcelable(MapConfiguration$$Parcelable.class.getClassLoader());
        object.showingVehicle = in.readInt() == 1;
        object.fleetStyle = in.readInt() == 1;
        object.showingGeofences = in.readInt() == 1;
        object.disableCameraOnTouch = in.readInt() == 1;
        object.fullScreen = in.readInt() == 1;
        object.showingUser = in.readInt() == 1;
        final String cameraAnimation = in.readString();
        object.cameraAnimation = cameraAnimation == null ? null : Enum.valueOf(MapConfiguration.CameraAnimation.class, cameraAnimation);
        object.showingTripEvents = in.readInt() == 1;
        object.zoomable = in.readInt() == 1;
        object.locked = in.readInt() == 1;
        return object;
    }

    public static final class Creator$$12 implements Parcelable.Creator<MapConfiguration$$Parcelable> {
        @Override
        public MapConfiguration$$Parcelable createFromParcel(final Parcel source) {
            return new MapConfiguration$$Parcelable(MapConfiguration$$Parcelable.read(source, new IdentityCollection()));
        }

        @Override
        public MapConfiguration$$Parcelable[] newArray(final int size) {
            return new MapConfiguration$$Parcelable[size];
        }
    }
}
