/*
 * Shows a trip-history card only when there are at least two trips and reports taps on the whole
 * card to an optional listener.
 */
package io.moj.mobile.android.motion.ui.home.presenter;

import android.view.View;

public class TripHistoryCardPresenter implements View.OnClickListener {
    private View root;

    private OnClickListener listener;

    public TripHistoryCardPresenter(View root) {
        this.root = root;
        this.root.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onTripHistoryClicked();
        }
    }

    public void setTripCount(Integer tripCount) {
        // A null count or fewer than two trips hides the card: 1 gives GONE, 2 gives VISIBLE.
        root.setVisibility(tripCount == null || tripCount < 2 ? View.GONE : View.VISIBLE);
    }

    public boolean isTripHistoryVisible() {
        // Reads the view's current visibility, so it reflects the last setTripCount call, or the
        // layout's own setting before any call.
        return root.getVisibility() == View.VISIBLE;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void onTripHistoryClicked();
    }
}
