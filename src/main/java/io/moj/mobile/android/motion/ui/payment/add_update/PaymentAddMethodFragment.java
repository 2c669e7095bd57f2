/*
 * Shows the choice of payment method to add. Tapping the debit or credit card row asks the host
 * activity to open the card entry screen. Once the activity exists the host's save button is
 * hidden, and onSave does nothing because this screen collects no data.
 */
package io.moj.mobile.android.motion.ui.payment.add_update;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.payment.payment_list.PaymentMethodsFragment;

public class PaymentAddMethodFragment extends PaymentAddUpdateFragment {
    public static final String TAG = PaymentMethodsFragment.class.getName();

    public static Bundle newArguments() {
        return new Bundle();
    }

    public static PaymentAddMethodFragment newInstance() {
        PaymentAddMethodFragment fragment = new PaymentAddMethodFragment();

        Bundle args = newArguments();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    String getScreenTitle() {
        return getString(R.string.payment_add_method_screen_title);
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_payment_add_method_layout, container, false);

        // The click is forwarded only while a host activity is attached; otherwise it is ignored.
        root.findViewById(R.id.debit_or_credit_card_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentAddUpdateActivity hostActivity = getPaymentAddUpdateActivity();

                if (hostActivity != null) {
                    hostActivity.onAddCreditCardSelected();
                }
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PaymentAddUpdateActivity hostActivity = getPaymentAddUpdateActivity();
        if (hostActivity != null) {
            // The save button is hidden here because this screen has nothing to save; the card
            // screen shows it again.
            hostActivity.showSaveButton(false);
        }
    }

    /**
     * The host may still call this through the shared fragment type, so it must exist even though
     * nothing is entered here.
     */
    @Override
    void onSave() {
        // no op
    }
}
