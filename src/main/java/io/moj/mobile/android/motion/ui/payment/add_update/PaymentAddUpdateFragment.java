/*
 * Base class for fragments hosted by PaymentAddUpdateActivity. Each time a fragment resumes, it
 * pushes its getScreenTitle into the activity's action bar, and the activity calls onSave when the
 * save action is tapped.
 */
package io.moj.mobile.android.motion.ui.payment.add_update;

import android.app.Activity;

import io.moj.mobile.android.motion.ui.BaseFragment;

public abstract class PaymentAddUpdateFragment extends BaseFragment {
    public PaymentAddUpdateActivity getPaymentAddUpdateActivity() {
        Activity activity = getActivity();
        // Yields null when the fragment is not attached to a PaymentAddUpdateActivity.
        activity = activity != null && activity instanceof PaymentAddUpdateActivity ? activity : null;
        return (PaymentAddUpdateActivity)activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPaymentAddUpdateActivity().setScreenTitle(getScreenTitle());
    }

    abstract String getScreenTitle();
    abstract void onSave();
}
