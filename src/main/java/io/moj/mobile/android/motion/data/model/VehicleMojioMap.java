/*
 * Links vehicles and Mojios in both directions, building everything once in the constructor and
 * only reading it afterwards. The constructor indexes vehicles by id and maps each Mojio to the
 * vehicle its vehicle id names. It keeps one Mojio per vehicle id and writes that Mojio's id back
 * into each passed Vehicle through setMojioId, so it changes the caller's objects. The maps and
 * lists are then wrapped as unmodifiable, and the getters and lookups only read them.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleMojioMap {
    /**
     * Keyed by Mojio id. The value is null when the Mojio has no vehicle id or its vehicle id
     * matches no listed vehicle.
     */
    private Map<String, Vehicle> mojioIdToVehicleMap = new HashMap<>();
    /**
     * Keyed by vehicle id. It may hold vehicle ids known only from Mojios, and it holds null for
     * listed vehicles that have no Mojio.
     */
    private Map<String, Mojio> vehicleIdToMojioMap = new HashMap<>();
    /**
     * Stays empty unless the constructor gets a non-null list, so the lookup scans never iterate
     * over null.
     */
    private List<Mojio> mojios = Collections.emptyList();
    private List<Vehicle> vehicles = Collections.emptyList();

    public VehicleMojioMap(List<Vehicle> vehicles, List<Mojio> mojios) {
        // Temporary index used only by the constructor; if two vehicles share an id, the later one
        // wins.
        Map<String, Vehicle> vehicleIdToVehicleMap = new HashMap<>();
        if (vehicles != null) {
            for (Vehicle vehicle : vehicles) {
                if (vehicle != null && vehicle.getId() != null) {
                    vehicleIdToVehicleMap.put(vehicle.getId(), vehicle);
                }
            }
        }

        // Sort Mojios into Maps so we can connect them with vehicles.
        if (mojios != null) {
            for (Mojio mojio : mojios) {
                if (mojio != null && mojio.getId() != null) {
                    final String vehicleId = mojio.getVehicleId();
                    // Put for every Mojio with an id, even one without a vehicle, so containsKey
                    // can tell a seen Mojio from an unknown id.
                    mojioIdToVehicleMap.put(mojio.getId(),
                            vehicleId == null ? null : vehicleIdToVehicleMap.get(vehicleId));
                    if (vehicleId != null) {
                        Mojio connectedMojio = mojio;
                        final Mojio previouslyConnectedMojio = vehicleIdToMojioMap.get(vehicleId);
                        if (previouslyConnectedMojio != null) {
                            // The strict comparison lets a later Mojio replace an earlier one when
                            // contact times are equal. Example: A (100) then B (200) both name V1;
                            // 100 > 200 fails, so B is kept.
                            if (previouslyConnectedMojio.getLastContactTime()
                                    > connectedMojio.getLastContactTime()) {
                                // Keep the more up to date Mojio connection
                                connectedMojio = previouslyConnectedMojio;
                            }
                        }
                        vehicleIdToMojioMap.put(vehicleId, connectedMojio);
                    }
                }
            }
        }

        // Vehicles that haven't been connected to Mojios yet.
        if (vehicles != null) {
            for (Vehicle vehicle : vehicles) {
                if (vehicle != null && vehicle.getId() != null && !vehicleIdToMojioMap.containsKey(vehicle.getId())) {
                    // Put in a null entry so we know it was seen.
                    vehicleIdToMojioMap.put(vehicle.getId(), null);
                }
            }

            // Set up the Vehicle's connected Mojio
            for (Vehicle vehicle : vehicles) {
                if (vehicle == null) continue;
                final String vehicleId = vehicle.getId();
                final Mojio connectedMojio = vehicleIdToMojioMap.get(vehicleId);
                // Runs for every non-null vehicle, so a vehicle without a Mojio, or without an id,
                // has its Mojio id set to null.
                vehicle.setMojioId(connectedMojio == null ? null : connectedMojio.getId());
            }
        }

        mojioIdToVehicleMap = Collections.unmodifiableMap(mojioIdToVehicleMap);
        vehicleIdToMojioMap = Collections.unmodifiableMap(vehicleIdToMojioMap);
        if (mojios != null) {
            // The unmodifiable list is a view over the caller's list, so later changes the caller
            // makes still show through.
            this.mojios = Collections.unmodifiableList(mojios);
        }
        if (vehicles != null) {
            this.vehicles = Collections.unmodifiableList(vehicles);
        }
    }

    /**
     * Gets a map of mojioId to the Vehicle that the Mojio is connected to.
     *
     * @return map of mojioId to Vehicle.
     */
    public Map<String, Vehicle> getMojioIdToVehicleMap() {
        return mojioIdToVehicleMap;
    }

    /**
     * Gets a map of vehicleId to the Mojio that is associated with the vehicle
     *
     * @return map of vehicleId to Mojio.
     */
    public Map<String, Mojio> getVehicleIdToMojioMap() {
        return vehicleIdToMojioMap;
    }

    /**
     * Returns null both for a vehicle with no Mojio and for an unknown id; containsKey on the map
     * tells the two apart.
     */
    public Mojio getMojioWithVehicleId(final String vehicleId) {
        return getVehicleIdToMojioMap().get(vehicleId);
    }

    public Vehicle getVehicleWithMojioId(final String mojioId) {
        return getMojioIdToVehicleMap().get(mojioId);
    }

    public List<Mojio> getMojios() {
        return mojios;
    }

    public List<Vehicle> getVehicles() {
        return vehicles;
    }

    /**
     * Linear scan that returns the first match; a null argument never matches, because
     * equals(null) is false.
     */
    public Vehicle getVehicle(final String vehicleId) {
        for (Vehicle vehicle : vehicles) {
            if (vehicle == null) continue;
            if (vehicle.getId() != null && vehicle.getId().equals(vehicleId)) {
                return vehicle;
            }
        }
        return null;
    }

    public Mojio getMojio(final String mojioId) {
        for (Mojio mojio : mojios) {
            if (mojio == null) continue;
            if (mojio.getId() != null && mojio.getId().equals(mojioId)) {
                return mojio;
            }
        }
        return null;
    }
}
