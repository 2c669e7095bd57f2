/*
 * Binds parking details into a reservation layout's text views, either from a booked reservation
 * or from a parking spot offer. The constructor looks up every view once from the container, and
 * both setters then write the name, address, price, start and end times and duration, differing in
 * where the times and price come from. Times are formatted with the device's 12- or 24-hour
 * setting combined with the extra flags in DATE_FORMAT_NO_YEAR. setDistance also acts as a layout
 * switch: when the layout has no distance view, it restyles the name instead.
 */
package io.moj.mobile.android.motion.ui.parking.reservation;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import io.moj.java.sdk.utils.TimeUtils;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.parking.BillingTransaction;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation;
import io.moj.mobile.android.motion.data.model.parking.Pop;
import io.moj.mobile.android.motion.util.ParkingUtils;

public class ParkingReservationInfoPresenter {
    /**
     * Bit flags OR'd into the DateUtils format mask together with the hour-style flag.
     */
    private static final int DATE_FORMAT_NO_YEAR = 98323;
    /**
     * Passed to setTextSize(float), which treats it as scaled pixels.
     */
    private static final int RESERVATION_SCREEN_PARKING_NAME_TEXT_SIZE = 22;

    private View root;
    private TextView costDescriptionTextView;
    private TextView nameTextView;
    private TextView priceTextView;
    private TextView addressTextView;
    private TextView startTimeTextView;
    private TextView endTimeTextView;
    private TextView durationTextView;
    private TextView distanceTextView;

    private ScrollView parkingReservationScroll;

    public ParkingReservationInfoPresenter(View container) {
        root = container;
        // findViewById returns null for views missing from the layout, and setDistance relies on
        // this for the distance view.
        parkingReservationScroll = (ScrollView) container.findViewById(R.id.scroll_parking_reservation);
        distanceTextView = (TextView) container.findViewById(R.id.txt_reservation_distance);
        costDescriptionTextView = (TextView) container.findViewById(R.id.txt_cost_description);
        nameTextView = (TextView) container.findViewById(R.id.txt_parking_name);
        priceTextView = (TextView) container.findViewById(R.id.txt_expected_amount);
        addressTextView = (TextView) container.findViewById(R.id.txt_parking_address);
        startTimeTextView = (TextView) container.findViewById(R.id.txt_reservation_start_time);
        endTimeTextView = (TextView) container.findViewById(R.id.txt_reservation_end_time);
        durationTextView = (TextView) container.findViewById(R.id.txt_duration);
    }

    /**
     * A null reservation leaves every view untouched. The price is written only when ParkingUtils
     * finds a billing transaction, so a reservation without one keeps the price text already in
     * the view. The reservation's timestamps go straight to the formatter and the duration helper
     * as milliseconds.
     */
    void setParkingReservation(ParkingReservation parkingReservation) {
        if (parkingReservation != null) {
            Pop parkingPop = parkingReservation.getParkingPop();
            Context context = root.getContext();

            BillingTransaction transaction = ParkingUtils.getBillingTransaction(parkingReservation);
            if (transaction != null) {
                priceTextView.setText(ParkingUtils.getFullParkingPriceString(App.getContext(), transaction.getAmount(),
                        transaction.getCurrencyCode()));
            }
            nameTextView.setText(parkingPop.getName());
            addressTextView.setText(parkingPop.getAddress());

            // Choose the 12- or 24-hour flag from the user's system setting, then OR in the shared
            // flags so that start and end use one format.
            int dateFormat = DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
            dateFormat = dateFormat | DATE_FORMAT_NO_YEAR;
            startTimeTextView.setText(DateUtils.formatDateTime(context, parkingReservation.getStartTimestamp(), dateFormat));
            endTimeTextView.setText(DateUtils.formatDateTime(context, parkingReservation.getEndTimestamp(), dateFormat));
            durationTextView.setText(ParkingUtils.getParkingDurationString(App.getContext(),
                    parkingReservation.getStartTimestamp(), parkingReservation.getEndTimestamp()));
        }
    }

    public void scrollToTop() {
        parkingReservationScroll.fullScroll(View.FOCUS_UP);
    }

    /**
     * A null offer is ignored. Unlike setParkingReservation, the offer's availability times are
     * first converted to milliseconds with TimeUtils, and those same values feed both the time
     * labels and the duration string.
     */
    public void setParkingPop(ParkingPop parkingPop) {
        if (parkingPop != null) {
            Context context = root.getContext();

            priceTextView.setText(ParkingUtils.getFullParkingPriceString(App.getContext(), parkingPop));
            nameTextView.setText(parkingPop.getName());
            addressTextView.setText(parkingPop.getAddress());

            int dateFormat = DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
            dateFormat = dateFormat | DATE_FORMAT_NO_YEAR;
            long startMillis = TimeUtils.convertTimestampToMillis(parkingPop.getAvailabilityDetails().getStartTime());
            long endMillis = TimeUtils.convertTimestampToMillis(parkingPop.getAvailabilityDetails().getEndTime());
            startTimeTextView.setText(DateUtils.formatDateTime(context, startMillis, dateFormat));
            endTimeTextView.setText(DateUtils.formatDateTime(context, endMillis, dateFormat));
            durationTextView.setText(ParkingUtils.getParkingDurationString(App.getContext(), startMillis, endMillis));
        }
    }

    public void setCostDescription(@StringRes int costDescriptionId) {
        // Zero is never a valid resource ID, so it means no description, and the view keeps the
        // visibility the layout gave it.
        if (costDescriptionId != 0) {
            costDescriptionTextView.setVisibility(View.VISIBLE);
            costDescriptionTextView.setText(costDescriptionId);
        }
    }

    /*  This sets the txt_reservation_distance to show the distance
     *  If the txt_reservation_distance is gone from the layout this functionality
     *  will not be shown to the user
     */
    public void setDistance(String distance) {
        if (distanceTextView != null) {
            if (distance == null) {
                distanceTextView.setVisibility(View.GONE);
            } else {
                distanceTextView.setText(distance);
            }
        } else {
            // Resolve the theme attribute to its colour resource ID, because
            // ContextCompat.getColor takes a resource ID and not the attribute.
            TypedValue outValue = new TypedValue();
            App.getContext().getTheme().resolveAttribute(R.attr.primaryBackgroundColor, outValue, true);
            // Layouts without a distance view show a larger name in the theme's primary background
            // colour instead.
            nameTextView.setTextSize(RESERVATION_SCREEN_PARKING_NAME_TEXT_SIZE);
            nameTextView.setTextColor(ContextCompat.getColor(App.getContext(), outValue.resourceId));
        }
    }
}
