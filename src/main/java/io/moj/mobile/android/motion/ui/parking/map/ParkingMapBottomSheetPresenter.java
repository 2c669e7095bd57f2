/*
 * Binds a parking summary view and its reservation button to the current ParkingPop and forwards
 * taps on either to a listener with that pop. setActive turns both click targets on or off, and
 * the button's activated state follows it.
 */
package io.moj.mobile.android.motion.ui.parking.map;

import android.view.View;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.ui.parking.shared.ParkingDetailsSummaryPresenter;

class ParkingMapBottomSheetPresenter implements View.OnClickListener {

    /**
     * Set only by setParkingPop; it may still be null when a tap arrives, and is passed to the
     * listener as it is.
     */
    private ParkingPop parkingPop;

    private ParkingDetailsSummaryPresenter summaryPresenter;
    private TextView button;
    private View root;
    private ParkingMapBottomSheetPresenter.OnSelectionListener listener;

    ParkingMapBottomSheetPresenter(View view) {
        summaryPresenter = new ParkingDetailsSummaryPresenter(view);

        button = (TextView) view.findViewById(R.id.btn_make_reservation);
        this.root = view.findViewById(R.id.container_summary);

        // Starts active, so taps are forwarded as soon as a listener is set.
        setActive(true);
    }

    @Override
    public void onClick(View v) {
        // Taps arriving with no listener set are ignored.
        switch (v.getId()) {
            case R.id.container_summary:
                if (listener != null) {
                    listener.onSummaryBodySelected(parkingPop);
                }
                break;
            case R.id.btn_make_reservation:
                if (listener != null) {
                    listener.onParkingReservationSelected(parkingPop);
                }
                break;
        }
    }

    void setParkingPop(ParkingPop parkingPop) {
        this.parkingPop = parkingPop;
        this.summaryPresenter.setParkingPop(parkingPop);
    }

    void setActive(boolean isActive) {
        // Removing the listeners is what stops taps while inactive; the activated state only
        // changes how the button looks.
        root.setOnClickListener(isActive ? this : null);
        button.setOnClickListener(isActive ? this : null);
        button.setActivated(isActive);
    }

    public void setListener(ParkingMapBottomSheetPresenter.OnSelectionListener listener) {
        this.listener = listener;
    }

    interface OnSelectionListener {
        void onParkingReservationSelected(ParkingPop selectedPop);

        void onSummaryBodySelected(ParkingPop selectedPop);
    }
}
