/*
 * Holds per-vehicle display settings (id, color, icon, map visibility) in one array that Gson maps
 * to and from the JSON key "Data". Lookups scan the array by id. addVehicle rebuilds the array so
 * that each added id appears once. Equality and hashing compare the arrays element by element and
 * in order, using Vehicle's field-by-field equals and hashCode.
 */
package io.moj.mobile.android.motion.data.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VehiclesStorage {

    public static final String STORAGE_KEY = "Motion.Vehicles";

    /**
     * Stays null until it is set or a vehicle is added; the methods below that read it treat null
     * as empty.
     */
    @SerializedName("Data")
    private Vehicle[] vehicles;

    public Vehicle[] getVehicles() {
        return vehicles;
    }

    public void setVehicles(Vehicle[] vehicles) {
        this.vehicles = vehicles;
    }

    /**
     * Linear scan that returns the first vehicle whose id matches by TextUtils.equals. Returns
     * null for a null id, a null or empty array, or no match.
     */
    public Vehicle getVehicle(String vehicleId) {
        if (vehicleId == null || vehicles == null || vehicles.length == 0) return null;
        for (Vehicle vehicle : vehicles) {
            if (TextUtils.equals(vehicle.getVehicleId(), vehicleId)) {
                return vehicle;
            }
        }
        return null;
    }

    /**
     * Upsert: a null vehicle or one with a null id is ignored. Otherwise every entry with the same
     * id is dropped and the new vehicle is appended, so a replaced vehicle moves to the end.
     * Example: [A(id 1), B(id 2)] plus A2(id 1) gives [B, A2].
     */
    public void addVehicle(Vehicle vehicle) {
        if (vehicle == null || vehicle.getVehicleId() == null) return;

        List<Vehicle> vehicleList;
        if (vehicles == null) {
            vehicleList = new ArrayList<>();
        } else {
            // Arrays.asList is fixed-size, so it is wrapped in an ArrayList to allow the removals
            // and the append below.
            vehicleList = new ArrayList<>(Arrays.asList(vehicles));
        }
        // replace any existing entry with the same vehicle id
        Iterator<Vehicle> iterator = vehicleList.iterator();
        while (iterator.hasNext()) {
            Vehicle theVehicle = iterator.next();
            // Null entries are skipped by this check and stay in the list.
            if (theVehicle != null && TextUtils.equals(theVehicle.getVehicleId(), vehicle
                    .getVehicleId())) {
                iterator.remove();
            }
        }
        vehicleList.add(vehicle);
        // The field gets a new array; an array obtained earlier from getVehicles does not see the
        // change.
        vehicles = vehicleList.toArray(new Vehicle[vehicleList.size()]);
    }

    /**
     * Builds a fresh map keyed by vehicle id, skipping null entries and null ids. If two entries
     * share an id, the later one in the array wins. A null array gives an empty map.
     */
    public Map<String, Vehicle> getDataMap() {
        Map<String, Vehicle> vehicleDataMap = new HashMap<>();
        if (vehicles != null) {
            for (Vehicle vehicle : vehicles) {
                if (vehicle != null && vehicle.getVehicleId() != null)
                    vehicleDataMap.put(vehicle.getVehicleId(), vehicle);
            }
        }
        return vehicleDataMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VehiclesStorage)) return false;
        VehiclesStorage that = (VehiclesStorage) o;
        // Order matters: the same vehicles in a different order are not equal.
        return Arrays.equals(vehicles, that.vehicles);

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(vehicles);
    }

    public static class Vehicle {
        @SerializedName("VehicleId")
        private String vehicleId;
        @SerializedName("Color")
        private String color;
        @SerializedName("Icon")
        private String icon;
        @SerializedName("ShowOnMap")
        private Boolean showOnMap;

        public String getVehicleId() {
            return vehicleId;
        }

        public void setVehicleId(String vehicleId) {
            this.vehicleId = vehicleId;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public Boolean getShowOnMap() {
            return showOnMap;
        }

        public void setShowOnMap(Boolean showOnMap) {
            this.showOnMap = showOnMap;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Vehicle)) return false;

            Vehicle vehicle = (Vehicle) o;

            // All four fields take part, each compared null-safely: two nulls match, but a null
            // and a non-null do not.
            if (vehicleId != null ? !vehicleId.equals(vehicle.vehicleId) : vehicle.vehicleId !=
                    null) return false;
            if (color != null ? !color.equals(vehicle.color) : vehicle.color != null) return false;
            if (icon != null ? !icon.equals(vehicle.icon) : vehicle.icon != null) return false;
            return showOnMap != null ? showOnMap.equals(vehicle.showOnMap) : vehicle.showOnMap ==
                    null;

        }

        @Override
        public int hashCode() {
            // Folds the same four fields that equals uses with multiplier 31, counting null as 0,
            // so equal vehicles hash equally; a vehicle with every field null hashes to 0.
            int result = vehicleId != null ? vehicleId.hashCode() : 0;
            result = 31 * result + (color != null ? color.hashCode() : 0);
            result = 31 * result + (icon != null ? icon.hashCode() : 0);
            result = 31 * result + (showOnMap != null ? showOnMap.hashCode() : 0);
            return result;
        }
    }
}
