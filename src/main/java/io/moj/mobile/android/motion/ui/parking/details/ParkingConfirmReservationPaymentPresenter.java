/*
 * Drives a clickable payment row with three states: loading, showing a saved card, or prompting
 * the user to add a payment method. Callers switch between them with setRetrievingPaymentMethod
 * and setPaymentMethod. A tap on the row goes to the registered listener, and which callback fires
 * depends on which state's views are visible at that moment.
 */
package io.moj.mobile.android.motion.ui.parking.details;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.payment.CreditCardType;
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod;
import io.moj.mobile.android.motion.util.ProgressBarUtils;

/**
 * ParkingConfirmReservationPaymentPresenter holds strong references to
 * views in order to manage visibility and provides an OnClickListener
 * interface with specific payment method callbacks
 */
class ParkingConfirmReservationPaymentPresenter implements View.OnClickListener {
    private static final String CARD_DISPLAY_PREFIX_STRING = "**** ";


    /**
     * Receives row taps. The card state calls onChangePaymentMethod and the add prompt calls
     * onAddPaymentMethodsClicked.
     */
    interface OnClickListener {
        void onChangePaymentMethod();
        void onAddPaymentMethodsClicked();
    }

    private ImageView creditCardImageView;
    private TextView creditCardTextView;
    private TextView addPaymentTextView;
    private ProgressBar spinner;
    private TextView loadingTextView;
    private View root;
    private OnClickListener listener;

    ParkingConfirmReservationPaymentPresenter(View root) {
        this.root = root;
        this.creditCardImageView = root.findViewById(R.id.img_card_icon);
        this.creditCardTextView = root.findViewById(R.id.txt_card_number);
        this.addPaymentTextView = root.findViewById(R.id.txt_add_payment);
        this.spinner = root.findViewById(R.id.spinner);
        this.loadingTextView = root.findViewById(R.id.txt_loading);
        ProgressBarUtils.applyTint(spinner, R.color.pinkish_grey);
        root.setOnClickListener(this);
    }

    public void setVisibility(int visibility) {
        this.root.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // Taps do nothing when no listener is set. They also do nothing while loading, because the
        // card icon and the add prompt are both hidden then.
        if (listener != null) {
            if (creditCardImageView.getVisibility() == View.VISIBLE)  {
                listener.onChangePaymentMethod();
            } else if (addPaymentTextView.getVisibility() == View.VISIBLE) {
                listener.onAddPaymentMethodsClicked();
            }
        }
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Leaves only the spinner and loading text showing, so the row ignores taps until
     * setPaymentMethod is called.
     */
    void setRetrievingPaymentMethod() {
        spinner.setVisibility(View.VISIBLE);
        loadingTextView.setVisibility(View.VISIBLE);
        creditCardImageView.setVisibility(View.GONE);
        creditCardTextView.setVisibility(View.GONE);
        addPaymentTextView.setVisibility(View.GONE);
    }

    void setPaymentMethod(PaymentMethod paymentMethod) {
        // A null method means no card is on file. The row becomes the add-payment prompt, and taps
        // go to onAddPaymentMethodsClicked.
        if (paymentMethod == null) {
            spinner.setVisibility(View.GONE);
            loadingTextView.setVisibility(View.GONE);
            creditCardImageView.setVisibility(View.GONE);
            creditCardTextView.setVisibility(View.GONE);
            addPaymentTextView.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
            loadingTextView.setVisibility(View.GONE);
            creditCardImageView.setVisibility(View.VISIBLE);
            creditCardTextView.setVisibility(View.VISIBLE);
            addPaymentTextView.setVisibility(View.GONE);

            // The card brand icon is worked out from the method's image URL, not from a type
            // field.
            creditCardImageView.setImageResource(CreditCardType.fromImageUrl(paymentMethod.getImageUrl())
                    .getDrawableResId());
            creditCardTextView.setText(hideCCNumber(paymentMethod.getMaskedNumber()));
        }
    }

    /**
     * Keeps only the last four characters of the masked number behind a fixed prefix. For example,
     * a masked number ending in 4242 is shown as "**** 4242".
     */
    private String hideCCNumber(String creditCardNum) {
        return CARD_DISPLAY_PREFIX_STRING + creditCardNum.substring(creditCardNum.length() - 4, creditCardNum.length());
    }
}
