/*
 * Rates a vehicle's health as one of four colour-coded levels and resolves each level to a colour
 * from the current theme. Each from* method maps one vehicle signal to a level, and fromVehicle
 * folds the levels together with merge, which keeps the worse one. The declaration order BLUE,
 * GREEN, YELLOW, RED is the ranking, so reordering the constants changes every result.
 */
package io.moj.mobile.android.motion.data.model;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.enums.RiskSeverity;
import io.moj.java.sdk.model.values.Battery;
import io.moj.java.sdk.model.values.BooleanState;
import io.moj.java.sdk.model.values.DiagnosticCode;
import io.moj.java.sdk.model.values.FuelLevel;
import io.moj.java.sdk.model.values.Recall;
import io.moj.java.sdk.model.values.ServiceBulletin;
import io.moj.java.sdk.model.values.VinDetails;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.SanityUtils;

import java.util.List;

public enum VehicleStatus {
    BLUE(R.attr.statusOneColor),
    GREEN(R.attr.statusZeroColor),
    YELLOW(R.attr.statusTwoColor),
    RED(R.attr.statusThreeColor);

    /**
     * Holds a theme attribute id, not a colour; getColor resolves it.
     */
    private final int attrResId;

    VehicleStatus(int colorResId) {
        this.attrResId = colorResId;
    }

    private int getAttrResId() {
        return attrResId;
    }

    /**
     * Looks the attribute up in the context's theme, then loads the colour resource it points to,
     * so the result depends on the theme of the context passed in.
     */
    public int getColor(Context context) {
        TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(getAttrResId(), typedValue, true);
        return ContextCompat.getColor(context, typedValue.resourceId);
    }

    /**
     * Example: ignition on gives GREEN and no high-severity codes leave GREEN. Fuel at MEDIUM
     * raises the level to YELLOW, and a battery risk below HIGH keeps YELLOW, so the result is
     * YELLOW unless the VIN details hold recalls. The RED checks return early because nothing
     * ranks above RED.
     */
    public static VehicleStatus fromVehicle(@NonNull Vehicle vehicle, @Nullable VinDetails vinDetails) {
        VehicleStatus result = BLUE;
        result = merge(result, fromIgnitionState(vehicle.getIgnitionState()));
        result = merge(result, fromDiagnosticCodes(vehicle.getDiagnosticCodes()));
        if (result == RED) {
            return result;
        }
        result = merge(result, fromFuelLevel(vehicle.getFuelLevel()));
        if (result == RED) {
            return result;
        }
        result = merge(result, fromBattery(vehicle.getBattery()));
        if (result == RED) {
            return result;
        }
        result = merge(result, fromMilStatus(vehicle.getMilStatus()));
        if (result == RED) {
            return result;
        }
        result = merge(result, fromVinDetails(vinDetails));
        return result;
    }

    public static VehicleStatus fromVinDetails(@Nullable VinDetails vinDetails) {
        if (vinDetails != null) {
            List<Recall> recalls = vinDetails.getRecalls();
            // Recalls are checked before service bulletins, so any recall gives RED even when
            // bulletins exist.
            if (recalls != null && !recalls.isEmpty()) {
                return RED;
            }

            List<ServiceBulletin> serviceBulletins = vinDetails.getServiceBulletins();
            if (serviceBulletins != null && !serviceBulletins.isEmpty()) {
                return YELLOW;
            }
        }
        return BLUE;
    }

    public static VehicleStatus fromIgnitionState(@Nullable BooleanState ignitionState) {
        if ((ignitionState != null) && (ignitionState.getValue())) {
            return GREEN;
        } else {
            return BLUE;
        }
    }

    public static VehicleStatus fromMilStatus(@Nullable Boolean milStatus) {
        if ((milStatus != null) && milStatus) {
            return YELLOW;
        } else {
            return BLUE;
        }
    }

    public static VehicleStatus fromDiagnosticCodes(@Nullable DiagnosticCode[] diagnosticCodes) {
        if (diagnosticCodes != null && diagnosticCodes.length > 0) {
            for (DiagnosticCode diagnosticCode : diagnosticCodes) {
                // Skips ignored codes. The first remaining code whose severity ranks at or above
                // HIGH in RiskSeverity's declaration order makes the result RED.
                if (diagnosticCode != null && !SanityUtils.isTrue(diagnosticCode.getIgnored())) {
                    RiskSeverity severity = diagnosticCode.getSeverity();
                    if (severity != null && severity.ordinal() >= RiskSeverity.HIGH.ordinal()) {
                        return RED;
                    }
                }
            }
        }
        return BLUE;
    }

    public static VehicleStatus fromFuelLevel(@Nullable FuelLevel fuelLevel) {
        if (fuelLevel != null) {
            RiskSeverity severity = fuelLevel.getRiskSeverity();
            if (severity != null) {
                // Any severity other than HIGH or MEDIUM falls out of the switch to BLUE.
                switch (severity) {
                    case HIGH:
                        return RED;
                    case MEDIUM:
                        return YELLOW;
                }
            }
        }
        return BLUE;
    }

    public static VehicleStatus fromBattery(@Nullable Battery battery) {
        if (battery != null) {
            RiskSeverity severity = battery.getRiskSeverity();
            if (severity != null) {
                // Unlike fuel, only HIGH counts here, so a MEDIUM battery risk stays BLUE.
                switch (severity) {
                    case HIGH:
                        return RED;
                }
            }
        }

        return BLUE;
    }

    /**
     * Returns the argument with the higher ordinal, or the first one on a tie. For example,
     * merge(GREEN, YELLOW) gives YELLOW and merge(RED, GREEN) gives RED.
     */
    private static VehicleStatus merge(VehicleStatus result, VehicleStatus status) {
        return (status.ordinal() > result.ordinal()) ? status : result;
    }
}
