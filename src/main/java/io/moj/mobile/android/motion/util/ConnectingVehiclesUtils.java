package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.content.Intent;

import io.moj.java.sdk.model.Mojio;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.DecoratedVehicleMojioMap;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.UnconnectedVehicle;
import io.moj.mobile.android.motion.service.connection.ConnectionEvent;
import io.moj.mobile.android.motion.service.connection.ConnectionService;
import io.moj.mobile.android.motion.service.connection.state.ConnectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the list of mojios still being connected and starts the connection service for new ones
 * that have not yet timed out, so calling it is not free of side effects.
 */
public class ConnectingVehiclesUtils {

    /**
     * Never returns null: if any map or helper argument is null, the result is an empty list and
     * no service is started.
     */
    public static List<UnconnectedVehicle> getUnconnectedVehicles(
            Context context,
            DecoratedVehicleMojioMap vehicleMojioMap,
            Map<String, Storage> deviceStorageMap,
            StorageHelper storageHelper) {

        List<UnconnectedVehicle> unconnectedVehicles = new ArrayList<>();

        if (vehicleMojioMap != null && deviceStorageMap != null && storageHelper != null) {

            for (Mojio mojio : vehicleMojioMap.getMojios()) {

                // Skip mojios without a location that are already linked to a vehicle
                if (!MojioUtils.hasLocation(mojio)) {
                    String vehicleId = mojio.getVehicleId();
                    // A mojio without a location and without a vehicle falls through on purpose;
                    // one with a location is always examined further, whether linked or not.
                    if (vehicleId == null) {
                        // Show this mojio in the list!
                    } else {
                        continue;
                    }
                }

                // See if there is state persisted for this mojio
                Storage storage = deviceStorageMap.get(mojio.getId());
                if (storage != null) {
                    ConnectionState connectionState = storageHelper.parseConnectionState(storage);
                    // Read here but used only on the stored-state path below; fresh mojios always
                    // report false.
                    boolean isMojioAlreadyClaimed = storageHelper.parseAlreadyConnectedStatus(storage);

                    if (connectionState != null) {
                        // Stays null for any state not listed in the switch, which keeps that
                        // mojio out of the list.
                        UnconnectedVehicle.UnconnectedStatus unconnectedStatus = null;

                        switch (connectionState) {
                            case WAITING_FOR_DEVICE:
                                unconnectedStatus = UnconnectedVehicle.UnconnectedStatus.CONNECTING;
                                break;
                            case WAITING_FOR_GPS:
                                unconnectedStatus = UnconnectedVehicle.UnconnectedStatus.CONNECTING;
                                break;
                            case FAILURE_STEP1:
                                unconnectedStatus = UnconnectedVehicle.UnconnectedStatus.FAILED_TO_FIND_DEVICE;
                                break;
                            case FAILURE_STEP2:
                                unconnectedStatus = UnconnectedVehicle.UnconnectedStatus.FAILED_TO_FIND_GPS;
                                break;
                            default:
                                // Unknown connection state, nothing is shown for it
                                break;
                        }

                        // Check if the Mojio is already associated with a Vehicle.
                        DecoratedVehicle vehicle = vehicleMojioMap.getVehicleWithMojioId(mojio.getId());
                        // A mojio with stored state that already has a vehicle is dropped,
                        // whatever that state says.
                        if (vehicle == null) {
                            // No vehicle is associated with this mojio yet, so show it with its
                            // current unconnected status.
                            if (unconnectedStatus != null) {
                                unconnectedVehicles.add(new UnconnectedVehicle(mojio.getId(), unconnectedStatus, isMojioAlreadyClaimed));
                            }
                        }
                    }
                } else {
                    // If we get here, this means there is no state associated with a Mojio.
                    // Check if there is no vehicle either (this would imply that we have not started
                    // connecting this mojio yet), so kick it off!
                    DecoratedVehicle vehicle = vehicleMojioMap.getVehicleWithMojioId(mojio.getId());
                    // A mojio with no stored state and no createdOn value is listed nowhere and
                    // never started.
                    if (vehicle == null) {

                        if (mojio.getCreatedOn() != null) {

                            // Unboxing is only reached after the null check above.
                            long mojioCreatedOn = mojio.getCreatedOn();
                            long currentTime = TimeUtils.getCurrentLocalTime(context);
                            long connectionTimeoutMillis = context.getResources().getInteger(R.integer.onboarding_connection_timeout_ms);

                            // Strictly greater, so the boundary still counts as connecting. For
                            // example, with createdOn 1,000,000 and a timeout of 300,000, time
                            // 1,300,000 starts the service and 1,300,001 reports
                            // FAILED_TO_FIND_DEVICE. Every call inside the window sends another
                            // start intent for the same mojio.
                            if (currentTime > (mojioCreatedOn + connectionTimeoutMillis)) {
                                // Searching for the Mojio has timed out, show it as FAILED_TO_FIND_DEVICE!
                                unconnectedVehicles.add(new UnconnectedVehicle(mojio.getId(),
                                        UnconnectedVehicle.UnconnectedStatus.FAILED_TO_FIND_DEVICE, false));
                            } else {
                                // Showing as connecting for now
                                unconnectedVehicles.add(new UnconnectedVehicle(mojio.getId(),
                                        UnconnectedVehicle.UnconnectedStatus.CONNECTING, false));

                                // Start connecting this Mojio
                                Intent serviceIntent = ConnectionService.newIntentForConnectionStarted(
                                        context,
                                        ConnectionEvent.STARTED_OR_CONTINUED,
                                        mojio.getId(),
                                        null,
                                        false,
                                        false,
                                        mojioCreatedOn);

                                // Start the new service
                                context.startService(serviceIntent);
                            }
                        }
                    }
                }
            }
        }

        return unconnectedVehicles;
    }
}
