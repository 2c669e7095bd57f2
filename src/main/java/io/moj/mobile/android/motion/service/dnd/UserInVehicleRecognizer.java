/*
 * Decides whether the user is riding in one of their DND-enabled vehicles by comparing the user's
 * collected locations with the last two states of each vehicle. Each input method
 * (addUserLocation, addVehicleStates, setDndSettings) stores its data and then reruns
 * tryMatchUserToVehicle. That check does nothing until locations, vehicle states and settings are
 * all present. Once a vehicle is matched, or the user is judged not in a vehicle, later inputs no
 * longer change the result unless setFoundNotInVehicle clears the flag.
 */
package io.moj.mobile.android.motion.service.dnd;

import android.content.Context;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.Location;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.TimeUtils;
import io.moj.mobile.android.motion.util.UserInVehicleRecognizerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helper class encapsulating logic for determining with some confidence whether the user is in one of their Vehicles
 * that has DND enabled, by matching the user's Location history against the recent states of those Vehicles.
 */
class UserInVehicleRecognizer {
	/**
	 * Grace period after startTimestamp: 3 * 60 * 1000 = 180000 ms, during which finding no match
	 * is not yet taken to mean the user is out of every vehicle.
	 */
	private static final long INITIAL_NO_STOP_TIME_MS = 3 * 60 * 1000L;

	private List<Location> userLocations = new ArrayList<>();
	/**
	 * Keyed by vehicle id; each list holds at most two states in ascending lastContactTime order,
	 * with the oldest at the head.
	 */
	private Map<String, LinkedList<Vehicle>> vehicleLocations = new HashMap<>();
	private Vehicle matchedVehicle;
	private boolean foundNotInVehicle = false;
	/**
	 * Null until setDndSettings is called, and matching waits for it; a missing or null entry for
	 * a vehicle counts as DND off.
	 */
	private Map<String, Boolean> dndSettings;
	private long startTimestamp;
	private Context context;

	UserInVehicleRecognizer(Context context, long startTimestamp) {
		this.startTimestamp = startTimestamp;
		this.context = context;
	}

	void addUserLocation(Location location) {
		userLocations.add(location);

		tryMatchUserToVehicle(context);
	}

	void addVehicleStates(List<Vehicle> vehicles) {
		if (vehicles != null && !vehicles.isEmpty()) {
			for (Vehicle vehicle : vehicles) {
				// States without an id or last contact time are skipped, because the ordering
				// below depends on that timestamp.
				if (vehicle != null && vehicle.getId() != null && vehicle.getLastContactTime() != null) {
					String vehicleId = vehicle.getId();
					if (!vehicleLocations.containsKey(vehicleId)) {
						vehicleLocations.put(vehicleId, new LinkedList<Vehicle>());
					}

					LinkedList<Vehicle> vehicleStates = vehicleLocations.get(vehicleId);
					long lastContactTime = vehicle.getLastContactTime();
					Vehicle lastState = vehicleStates.isEmpty() ? null : vehicleStates.get(vehicleStates.size() - 1);
					// Store the vehicle state only if it is newer than the last stored one
					if (lastState == null || (lastState.getLastContactTime() != null && lastState.getLastContactTime()
						< lastContactTime)) {
						// offer appends at the tail and poll removes the head; e.g. stored [t=10,
						// t=20] plus a new t=30 becomes [t=20, t=30], while a repeat of t=20 is
						// dropped.
						vehicleStates.offer(vehicle);
						// Store at most 2 different timestamps
						if (vehicleStates.size() > 2) {
							vehicleStates.poll();
						}
					}
				}
			}
		}

		// Reruns the match even when nothing new was stored, so a call with null or empty input
		// still re-evaluates.
		tryMatchUserToVehicle(this.context);
	}

	void setDndSettings(Map<String, Boolean> dndSettings) {
		this.dndSettings = dndSettings;

		tryMatchUserToVehicle(this.context);
	}

	Vehicle getVehicleUserIsIn() {
		return matchedVehicle;
	}

	boolean isUserConfidentlyNotInVehicle() {
		return foundNotInVehicle;
	}

	void setFoundNotInVehicle(boolean foundNotInVehicle) {
		this.foundNotInVehicle = foundNotInVehicle;
	}

	private void tryMatchUserToVehicle(Context context) {
		// Any missing input, or a decision already made, turns the whole check into a no-op.
		if (!SanityUtils.isEmpty(userLocations) && !SanityUtils.isEmpty(vehicleLocations) && dndSettings != null
			&& matchedVehicle == null && !foundNotInVehicle) {
			int matchingVehicleCount = 0;
			boolean containsPossibleInVehicleMatch = false;
			Vehicle matchingVehicle = null;
			for (Map.Entry<String, LinkedList<Vehicle>> vehicle : vehicleLocations.entrySet()) {
				List<Vehicle> vehicleStates = vehicle.getValue();
				if (vehicleStates != null && !vehicleStates.isEmpty()) {
					// Only the newest state decides the DND and ignition filter, but both stored
					// states are passed to the matchers.
					Vehicle currentState = vehicleStates.get(vehicleStates.size() - 1);
					String vehicleId = currentState.getId();
					// Guards the Boolean unboxing, so an absent or null setting reads as false
					// instead of throwing.
					boolean dndEnabled = dndSettings.containsKey(vehicleId) && dndSettings.get(vehicleId) != null &&
						dndSettings.get(vehicleId);
					boolean isIgnitionOn = SanityUtils.isTrue(currentState.getIgnitionState());
					if (dndEnabled && isIgnitionOn) {
						if (userIsInVehicle(context, userLocations, vehicleStates)) {
							matchingVehicle = currentState;
							matchingVehicleCount++;
						} else if (userCouldBeInVehicle(context, userLocations, vehicleStates)) {
							containsPossibleInVehicleMatch = true;
						}
					}
				}
			}
			// Exactly one strict match with no weaker candidate anywhere selects that vehicle. If
			// there are no matches, no candidates, and now exceeds start + 180000 ms (e.g. started
			// at 0, now 200000), the user is marked as not in a vehicle. Two strict matches or any
			// candidate leaves both undecided until more input arrives.
			if (matchingVehicleCount == 1 && !containsPossibleInVehicleMatch) {
				matchedVehicle = matchingVehicle;
			} else if (matchingVehicleCount == 0 && !containsPossibleInVehicleMatch && TimeUtils
				.getCurrentLocalTime(context) > (startTimestamp + INITIAL_NO_STOP_TIME_MS)) {
				foundNotInVehicle = true;
			}
		}
	}

	private static boolean userIsInVehicle(Context context, List<Location> userLocations, List<Vehicle>
		vehicleLocations) {
		// The strict test passes 2 to the matching utility, the weaker test passes 1; both use the
		// current local time.
		return UserInVehicleRecognizerUtils.userLocationMatchesVehicleStates(context, userLocations, vehicleLocations,
			2, TimeUtils.getCurrentLocalTime(context));
	}

	private static boolean userCouldBeInVehicle(Context context, List<Location> userLocations, List<Vehicle>
		vehicleLocations) {
		// Inside tryMatchUserToVehicle both lists are always non-empty, so the utility is always
		// consulted. Otherwise an empty non-null list on either side keeps the default true, and
		// null inputs turn the result false.
		boolean couldBeInVehicle = true;
		if (!SanityUtils.isEmpty(userLocations) && vehicleLocations != null && vehicleLocations.size() >= 1) {
			couldBeInVehicle = UserInVehicleRecognizerUtils.userLocationMatchesVehicleStates(context, userLocations,
				vehicleLocations, 1, TimeUtils.getCurrentLocalTime(context));
		} else if ((userLocations == null || !userLocations.isEmpty())
			&& (vehicleLocations == null || !vehicleLocations.isEmpty())) {
			couldBeInVehicle = false;
		}
		return couldBeInVehicle;
	}
}
