/*
 * Fills a parking spot summary card (price, distance, address and details) inside a root view. The
 * constructor looks up the four text views once. Each setParkingPop call then writes them from the
 * given spot, hiding the distance, address or details row whenever its value is unavailable.
 */
package io.moj.mobile.android.motion.ui.parking.shared;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.util.ParkingUtils;

public class ParkingDetailsSummaryPresenter {

    private View root;
    private TextView priceTextView;
    private TextView distanceTextView;
    private TextView addressTextView;
    private TextView detailsTextView;

    /**
     * Views are looked up once here, so root must already contain all four ids.
     */
    public ParkingDetailsSummaryPresenter(View root) {
        this.root = root;
        priceTextView = (TextView) root.findViewById(R.id.txt_price);
        distanceTextView = (TextView) root.findViewById(R.id.txt_distance);
        addressTextView = (TextView) root.findViewById(R.id.txt_address);
        detailsTextView = (TextView) root.findViewById(R.id.txt_details);
    }

    /**
     * Can be called again for another spot; each optional row is set back to VISIBLE or GONE every
     * time, so no state carries over from the previous spot.
     */
    public void setParkingPop(ParkingPop spot) {
        Context context = root.getContext();

        // The price row is always filled and never hidden.
        priceTextView.setText(ParkingUtils.getFullParkingPriceString(context, spot));

        // Distance needs the user's last known location from the app's location helper; without
        // one the row is hidden rather than showing a stale value.
        LatLng lastUserLatLng = App.getGoogleApiClientHelper().getLastUserLatLng();
        if (lastUserLatLng != null) {
            distanceTextView.setText(ParkingUtils.getParkingDistanceString(context, spot, lastUserLatLng));
            distanceTextView.setVisibility(View.VISIBLE);
        } else {
            distanceTextView.setVisibility(View.GONE);
        }

        if (spot.getAddress() != null) {
            addressTextView.setText(spot.getAddress());
            addressTextView.setVisibility(View.VISIBLE);
        } else {
            addressTextView.setVisibility(View.GONE);
        }

        // A null detail string hides the details row, just as a null address hides the address
        // row.
        String detailString = ParkingUtils.getMapDetailString(context, spot);
        if (detailString != null) {
            detailsTextView.setText(detailString);
            detailsTextView.setVisibility(View.VISIBLE);
        } else {
            detailsTextView.setVisibility(View.GONE);
        }
    }
}
