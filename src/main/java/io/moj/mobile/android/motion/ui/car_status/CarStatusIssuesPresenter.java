/*
 * Shows the vehicle's diagnostic trouble code summary in one card: a null vehicle hides it,
 * otherwise the value is the visible DTC count and the icon colour comes from the status derived
 * from all of its diagnostic codes.
 */
package io.moj.mobile.android.motion.ui.car_status;

import android.view.ViewStub;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.VehicleStatus;
import io.moj.mobile.android.motion.ui.shared.CardItemContentPresenter;
import io.moj.mobile.android.motion.util.DtcUtils;

/**
 * A presenter class that formats vehicle DTC data into a given {@link ViewStub}.
 *
 */
class CarStatusIssuesPresenter extends CarStatusItemPresenter {
    CarStatusIssuesPresenter(ViewStub stub) {
        super(stub);
    }

    public void setVehicle(Vehicle vehicle) {
        if (vehicle == null) {
            setVisibility(false);
        } else {
            // Showing first creates the title view and content presenter that the calls below rely
            // on.
            setVisibility(true);
            final VehicleStatus status = VehicleStatus.fromDiagnosticCodes(vehicle.getDiagnosticCodes());
            setTitle(R.string.car_status_issues_title);
            final CardItemContentPresenter presenter = getContentPresenter();
            presenter.setValue(String.valueOf(DtcUtils.getVisibleDtcCount(vehicle)));
            presenter.setLabel(R.string.car_status_issues_label);
            presenter.setIcon(R.drawable.ic_directions_car_black_24dp);
            presenter.setIconColor(status.getColor(getContext()));
        }
    }
}
