/*
 * Upcoming-reservation subtype of ParkingReservation, parceled with its inherited fields and
 * adding none.
 */
package io.moj.mobile.android.motion.data.model.parking;

import org.parceler.Parcel;

@Parcel
public class UpcomingParkingReservation extends ParkingReservation {
}
