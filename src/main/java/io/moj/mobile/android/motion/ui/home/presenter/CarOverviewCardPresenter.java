/*
 * Wraps a card view so that taps on it are passed to an optional listener, and shows the card only
 * while a vehicle is set; only whether the vehicle is null is checked, not its details.
 */
package io.moj.mobile.android.motion.ui.home.presenter;

import android.view.View;

import io.moj.java.sdk.model.Vehicle;

public class CarOverviewCardPresenter implements View.OnClickListener {
    private OnClickListener listener;
    private View cardView;

    public CarOverviewCardPresenter(View view) {
        this.cardView = view;
        this.cardView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps before setOnClickListener is called, or after it is set to null, are ignored.
        if (listener != null) {
            listener.onCarOverviewClicked();
        }
    }

    public void setVehicle(Vehicle vehicle) {
        if (vehicle == null) {
            cardView.setVisibility(View.GONE);
        } else {
            cardView.setVisibility(View.VISIBLE);
        }

    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void onCarOverviewClicked();
    }
}
