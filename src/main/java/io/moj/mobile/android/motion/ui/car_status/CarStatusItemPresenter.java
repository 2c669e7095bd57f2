/*
 * Adds a title and one content row to the lazily inflated card, both bound only when the card is
 * made visible. A click listener can be set at any time: it is stored with its index and reapplied
 * each time visibility is turned on, because each showing builds a new CardItemContentPresenter.
 */
package io.moj.mobile.android.motion.ui.car_status;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.shared.CardItemContentPresenter;

/**
 * A base presenter class that presents a title and content into an inflated card item layout.
 *
 */
@SuppressWarnings("WeakerAccess")
class CarStatusItemPresenter extends CarStatusHelpItemPresenter {
    private TextView titleTextView;
    private CardItemContentPresenter contentPresenter;

    private CardItemContentPresenter.OnClickListener listener;
    private int clickIndex;

    CarStatusItemPresenter(ViewStub stub) {
        super(stub);
    }

    /**
     * Before the first showing this only stores the listener, since contentPresenter is still
     * null.
     */
    public void setOnClickListener(CardItemContentPresenter.OnClickListener listener, int index) {
        this.listener = listener;
        this.clickIndex = index;

        if (contentPresenter != null) {
            contentPresenter.setOnClickListener(listener, clickIndex);
        }
    }

    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    public void setTitle(String text) {
        titleTextView.setText(text);
    }

    public void setVisibility(boolean visible) {
        // getRoot inflates the stub on first use, so even hiding inflates the layout.
        final View root = getRoot();
        if (visible) {
            titleTextView = (TextView) root.findViewById(R.id.txt_title);
            contentPresenter = new CardItemContentPresenter(root);

            if (listener != null) {
                setOnClickListener(listener, clickIndex);
            }
        }

        if (root != null) {
            root.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    CardItemContentPresenter getContentPresenter() {
        return contentPresenter;
    }
}
