/*
 * Holds a device that is not yet connected: its id, a connection status and whether the device is
 * already claimed. The nested status enum bundles the icon, color and message resource ids for
 * each state. equals and hashCode compare all three fields.
 */
package io.moj.mobile.android.motion.data.model;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;

import io.moj.mobile.android.motion.R;

public class UnconnectedVehicle {

    public enum UnconnectedStatus {
        /**
         * CONNECTING has icon 0 instead of a drawable id, while both failure states share the
         * error icon and message.
         */
        CONNECTING(0, R.color.pinkish_grey, R.string.connecting_vehicle),
        FAILED_TO_FIND_DEVICE(R.drawable.ic_error_black_24dp, R.color.red, R.string.vehicle_connection_failed),
        FAILED_TO_FIND_GPS(R.drawable.ic_error_black_24dp, R.color.red, R.string.vehicle_connection_failed);

        /**
         * All three fields hold Android resource ids, not resolved values.
         */
        private int icon;
        private int color;
        private int errorMsgId;

        UnconnectedStatus(int icon, int color, int errorMsgId) {
            this.icon = icon;
            this.color = color;
            this.errorMsgId = errorMsgId;
        }

        public int getIcon() {
            return icon;
        }

        public int getColor() {
            return color;
        }

        public int getErrorMessageId() {
            return errorMsgId;
        }

        /**
         * Resolves the color resource to an ARGB value (despite the variable's name) and wraps it
         * in a one-entry list keyed on state_enabled.
         */
        public ColorStateList getTint(Context context) {
            int colorResId = ContextCompat.getColor(context, color);
            return new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{colorResId});
        }

        /**
         * Bounds-checks before indexing. With three constants, 1 gives FAILED_TO_FIND_DEVICE,
         * while 3 or -1 give null. The result depends on declaration order, so reordering
         * constants changes what any stored ordinal decodes to.
         */
        public static UnconnectedStatus fromOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
        }
    }

    private String mojioId;
    private UnconnectedStatus status;
    private boolean isMojioAlreadyClaimed;

    public UnconnectedVehicle(String mojioId, UnconnectedStatus status, boolean isMojioAlreadyClaimed) {
        this.mojioId = mojioId;
        this.status = status;
        this.isMojioAlreadyClaimed = isMojioAlreadyClaimed;
    }

    public String getMojioId() {
        return mojioId;
    }

    public UnconnectedStatus getStatus() {
        return status;
    }

    public boolean isMojioAlreadyClaimed() {
        return isMojioAlreadyClaimed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnconnectedVehicle)) return false;

        UnconnectedVehicle that = (UnconnectedVehicle) o;

        if (isMojioAlreadyClaimed != that.isMojioAlreadyClaimed) return false;
        if (mojioId != null ? !mojioId.equals(that.mojioId) : that.mojioId != null) return false;
        // The enum is compared by identity, which is the right equality for enum constants.
        return status == that.status;

    }

    @Override
    public int hashCode() {
        int result = mojioId != null ? mojioId.hashCode() : 0;
        result = 31 * result + (status != null ? status.hashCode() : 0);
        // The boolean adds 1 or 0, matching the three fields used in equals.
        result = 31 * result + (isMojioAlreadyClaimed ? 1 : 0);
        return result;
    }
}
