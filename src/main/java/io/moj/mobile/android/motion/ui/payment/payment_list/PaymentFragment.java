/*
 * Base for fragments shown in PaymentActivity: on resume it pushes the subclass's getScreenTitle
 * onto the host toolbar, and once the host activity exists it asks for the options menu to be
 * rebuilt.
 */
package io.moj.mobile.android.motion.ui.payment.payment_list;

import android.os.Bundle;
import android.support.annotation.Nullable;

import io.moj.mobile.android.motion.ui.BaseFragment;

public abstract class PaymentFragment extends BaseFragment {

  protected PaymentActivity getPaymentActivity() {
    return (PaymentActivity)getActivity();
  }

  @Override
  public void onResume() {
    super.onResume();
    getPaymentActivity().setTitle(getScreenTitle());
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getPaymentActivity().invalidateOptionsMenu();
  }

  abstract String getScreenTitle();

}
