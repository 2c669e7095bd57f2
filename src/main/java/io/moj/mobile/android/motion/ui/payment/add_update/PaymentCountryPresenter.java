/*
 * Manages the country field of the card form, which is display only and covered by an interceptor
 * view. A tap on the interceptor opens a CountryCodeDialogFragment targeted at the card fragment
 * with REQUEST_CODE_COUNTRY_CODE. The chosen country comes back through that fragment into
 * setSelectedCountry, which stores it, shows its name and moves focus onward. Until a choice is
 * made, the country is the United States default.
 */
package io.moj.mobile.android.motion.ui.payment.add_update;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.Country;
import io.moj.mobile.android.motion.ui.login.CountryCodeDialogFragment;
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.util.Locale;

class PaymentCountryPresenter implements View.OnClickListener {
    /**
     * Request code that the target fragment matches when the country dialog delivers its result.
     */
    final static int REQUEST_CODE_COUNTRY_CODE = 9998;
    private static final Country DEFAULT_COUNTRY = new Country(Locale.US.getDisplayCountry(), Locale.US.getCountry(), 1);

    private PaymentAddCardFragment targetFragment;
    private StickyTextInputLayout countryView;
    private View clickInterceptor;
    /**
     * Passed to the dialog as the preselected country and returned by getCountry.
     */
    private Country country = DEFAULT_COUNTRY;

    PaymentCountryPresenter(View containerView, PaymentAddCardFragment fragment) {
        targetFragment = fragment;

        countryView = (StickyTextInputLayout)containerView.findViewById(R.id.cc_country);
        countryView.setText(DEFAULT_COUNTRY.getName());

        clickInterceptor = containerView.findViewById(R.id.view_country_interceptor);
        clickInterceptor.setOnClickListener(this);
    }

    /**
     * Later dialogs are targeted at the fragment given here, so results go to that instance.
     */
    void setTargetFragment(PaymentAddCardFragment fragment) {
        targetFragment = fragment;
    }

    void setSelectedCountry(Country country) {
        this.country = country;
        countryView.setText(country.getName());
        // Fires the Next IME action on the field so focus advances as if the user had pressed
        // Next.
        countryView.getEditText().onEditorAction(EditorInfo.IME_ACTION_NEXT);
    }

    public Country getCountry() {
        return country;
    }

    void setFocus() {
        // Behaves exactly like a tap: hides the keyboard and opens the picker.
        onClick(clickInterceptor);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_country_interceptor:
                ViewUtils.closeSoftKeyboard(clickInterceptor);
                CountryCodeDialogFragment fragment = CountryCodeDialogFragment.newInstance(country);
                fragment.setTargetFragment(targetFragment, REQUEST_CODE_COUNTRY_CODE);
                fragment.show(targetFragment.getFragmentManager(), CountryCodeDialogFragment.TAG);
                break;
        }
    }
}
