/*
 * Builds a list of decorated vehicles from a VehicleMojioMap and per-vehicle stored settings keyed
 * by vehicle id, plus a lookup from mojio id to decorated vehicle. The constructor runs three
 * passes in order. First it wraps each vehicle, then it links mojio ids to those wrappers, then it
 * writes each vehicle's mojio id back onto its SDK Vehicle. The second and third passes depend on
 * the list built by the first. The getters return the internal collections themselves.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecoratedVehicleMojioMap {
    private Map<String, DecoratedVehicle> mojioIdToVehicleMap = new HashMap<>();
    /**
     * The constructor replaces these empty defaults with the source map's own objects.
     */
    private Map<String, Mojio> vehicleIdToMojioMap = Collections.emptyMap();
    private List<Mojio> mojios = Collections.emptyList();
    private List<DecoratedVehicle> vehicles = new ArrayList<>();
    private VehiclesStorage vehiclesStorage;

    public DecoratedVehicleMojioMap(final VehicleMojioMap vehicleMojioMap, final Map<String, VehiclesStorage.Vehicle> vehicleEnhancementMap, VehiclesStorage vehiclesStorage) {
        vehicleIdToMojioMap = vehicleMojioMap.getVehicleIdToMojioMap();
        mojios = vehicleMojioMap.getMojios();

        if (vehicleMojioMap.getVehicles() != null) {
            for (Vehicle vehicle : vehicleMojioMap.getVehicles()) {
                if (vehicle != null) {
                    // vehicleEnhancementMap must be non-null whenever there is a non-null vehicle.
                    // A vehicle with no stored entry gets DEFAULT color and SEDAN model and is
                    // shown on the map. A stored entry whose show flag is null also counts as
                    // shown.
                    VehiclesStorage.Vehicle enhancedVehicle = vehicleEnhancementMap.get(vehicle.getId());
                    DecoratedVehicle.Decoration decoration = new DecoratedVehicle.Decoration(
                        DecoratedVehicle.Color.fromString(enhancedVehicle == null ? null : enhancedVehicle.getColor()),
                        DecoratedVehicle.Model.fromString(enhancedVehicle == null ? null : enhancedVehicle.getIcon()));

                    boolean showOnMap = enhancedVehicle == null || enhancedVehicle.getShowOnMap() == null ? true : enhancedVehicle.getShowOnMap();

                    DecoratedVehicle decoratedVehicle = new DecoratedVehicle(vehicle, decoration, showOnMap);
                    vehicles.add(decoratedVehicle);
                }
            }
        }

        if (vehicleMojioMap.getMojioIdToVehicleMap() != null) {
            Map<String, Vehicle> mojioVehicleMap = vehicleMojioMap.getMojioIdToVehicleMap();
            for (String mojioId : mojioVehicleMap.keySet()) {
                Vehicle vehicle = mojioVehicleMap.get(mojioId);
                if (vehicle != null) {
                    // Searches linearly for the wrapper with the same vehicle id. If none is
                    // found, the mojio id gets no entry at all.
                    for (DecoratedVehicle decoratedVehicle : vehicles) {
                        if (vehicle.getId().equals(decoratedVehicle.getVehicle().getId())) {
                            mojioIdToVehicleMap.put(mojioId, decoratedVehicle);
                            break;
                        }
                    }
                } else {
                    // A mojio with no vehicle keeps its key mapped to null. So containsKey returns
                    // true, while getVehicleWithMojioId returns null.
                    mojioIdToVehicleMap.put(mojioId, null);
                }
            }
        }

        if (vehicleMojioMap.getVehicles() != null) {
            for (Vehicle vehicle : vehicleMojioMap.getVehicles()) {
                if (vehicle == null) {
                    continue;
                }
                String vehicleId = vehicle.getId();
                Mojio mojio = vehicleIdToMojioMap.get(vehicleId);
                // A vehicle without a mojio has its mojio id set to null. This overwrites any
                // earlier value on the shared SDK Vehicle object.
                String mojioId = mojio == null ? null : mojio.getId();

                DecoratedVehicle decoratedVehicle = getVehicle(vehicleId);
                if (decoratedVehicle != null && decoratedVehicle.getVehicle() != null) {
                    decoratedVehicle.getVehicle().setMojioId(mojioId);
                }
            }
        }

        this.vehiclesStorage = vehiclesStorage;
    }

    public Map<String, DecoratedVehicle> getMojioIdToVehicleMap() {
        return mojioIdToVehicleMap;
    }

    public Map<String, Mojio> getVehicleIdToMojioMap() {
        return vehicleIdToMojioMap;
    }

    public Mojio getMojioWithVehicleId(final String vehicleId) {
        return getVehicleIdToMojioMap().get(vehicleId);
    }

    public DecoratedVehicle getVehicleWithMojioId(final String mojioId) {
        return getMojioIdToVehicleMap().get(mojioId);
    }

    public List<Mojio> getMojios() {
        return mojios;
    }

    public List<DecoratedVehicle> getVehicles() {
        return vehicles;
    }

    /**
     * Scans linearly and returns the first wrapper whose vehicle id equals the argument. A null
     * argument never matches.
     */
    public DecoratedVehicle getVehicle(final String vehicleId) {
        for (DecoratedVehicle v : vehicles) {
            if (v != null && v.getVehicle() != null && v.getVehicle().getId() != null && v.getVehicle().getId().equals(vehicleId)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Scans the mojio list linearly, with the same first-match and null rules as getVehicle.
     */
    public Mojio getMojio(final String mojioId) {
        for (Mojio m : mojios) {
            if (m != null && m.getId() != null && m.getId().equals(mojioId)) {
                return m;
            }
        }
        return null;
    }

    public VehiclesStorage getVehiclesStorage() {
        return vehiclesStorage;
    }
}
