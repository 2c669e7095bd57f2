/*
 * Collects a new payment card's number, country, expiry date, CVV and postal code through field
 * presenters built in onCreateView, then posts it to the payment endpoint. Focus moves from field
 * to field through presenter callbacks: number, then expiry, then CVV, then country, then postal
 * code. Dialog results send focus back to the right field. onSave closes the keyboard and builds a
 * CreditCard only when every field is non-empty; otherwise it shows an alert. A saved card is
 * reported to the host activity through SaveCCCallback. Pressing back with any entered data asks
 * to save, discard or cancel.
 */
package io.moj.mobile.android.motion.ui.payment.add_update;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.model.Country;
import io.moj.mobile.android.motion.data.model.payment.CreditCard;
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod;
import io.moj.mobile.android.motion.ui.login.CountryCodeDialogFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentAddCardFragment extends PaymentAddUpdateFragment implements
        PaymentZipCodePresenter.OnActionDoneListener, DialogInterface.OnClickListener, TextView.OnEditorActionListener,
        PaymentCreditCardNumberPresenter.OnActionNextListener,
        PaymentExpirationDatePresenter.OnDialogActionListener {

    /**
     * Used as the alert target code, so that dismissing a missing-details or save-failure alert
     * returns to onActivityResult, which refocuses the card number.
     */
    private static final int REQUEST_INVALID_CARD = 0;
    /**
     * Not matched in onActivityResult; the unsaved-changes dialog's buttons are handled by onClick
     * instead.
     */
    private static final int REQUEST_UNSAVED_CHANGES = 1;

    /**
     * Also the back-stack name popped inclusively when the user discards changes.
     */
    public static final String TAG = PaymentAddCardFragment.class.getSimpleName();

    private PaymentCreditCardNumberPresenter paymentCreditCardNumberPresenter;
    private PaymentCountryPresenter paymentCountryPresenter;
    private StickyTextInputLayout cvvView;
    private PaymentExpirationDatePresenter paymentExpirationDatePresenter;
    private PaymentZipCodePresenter paymentZipCodePresenter;
    private View root;

    public static Bundle newArguments() {
        return new Bundle();
    }

    public static PaymentAddCardFragment newInstance() {
        PaymentAddCardFragment fragment = new PaymentAddCardFragment();

        Bundle args = newArguments();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // root is kept because the CVV focus helpers post their delayed runnables on it.
        root = inflater.inflate(R.layout.fragment_payment_add_card_layout, container, false);

        paymentCreditCardNumberPresenter = new PaymentCreditCardNumberPresenter(root.findViewById(R.id.card_number_layout), this);
        paymentCountryPresenter = new PaymentCountryPresenter(root.findViewById(R.id.card_country_layout), this);

        paymentExpirationDatePresenter = new PaymentExpirationDatePresenter(root.findViewById(R.id.view_expiration_interceptor),
                (StickyTextInputLayout) root.findViewById(R.id.card_exp_date), this, this);

        paymentZipCodePresenter = new PaymentZipCodePresenter((StickyTextInputLayout) root.findViewById(R.id.cc_zip_code), this);

        cvvView = (StickyTextInputLayout) root.findViewById(R.id.cc_cvv);
        // Only the CVV field reports editor actions to onEditorAction, so its Next key moves focus
        // on to the country field.
        cvvView.getEditText().setOnEditorActionListener(this);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // add focus to the cc number edittext
        paymentCreditCardNumberPresenter.addFocus(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PaymentAddUpdateActivity hostActivity = getPaymentAddUpdateActivity();
        if (hostActivity != null) {
            // This screen shows the host's save button, while the add-method screen hides it.
            hostActivity.showSaveButton(true);
        }
    }

    @Override
    String getScreenTitle() {
        return getString(R.string.payment_add_card_screen_title);
    }

    @Override
    public void saveCreditCard() {
        // Both save entry points use fromDialog false, so the CVV keyboard is closed at once
        // rather than after a delay.
        onSave(false);
    }

    @Override
    void onSave() {
        onSave(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // sets the target fragment to this one,
        // so the selected country result comes back here
        paymentCountryPresenter.setTargetFragment(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the alert, focus returns to the card number; after the country dialog, a chosen
        // country moves focus to the postal code, and a cancelled one moves it to the CVV.
        switch (requestCode) {
            case REQUEST_INVALID_CARD:
                paymentCreditCardNumberPresenter.addFocus(true);
                break;
            case PaymentCountryPresenter.REQUEST_CODE_COUNTRY_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The country comes back Parceler-wrapped in the result intent and must be
                    // unwrapped before use.
                    Country country = Parcels.unwrap(data.getParcelableExtra(CountryCodeDialogFragment.EXTRA_COUNTRY_CODE));

                    paymentCountryPresenter.setSelectedCountry(country);
                    paymentZipCodePresenter.addFocus(true);
                } else {
                    addFocusToCvvField(true);
                }
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean navigation;

        // The form counts as empty when number, postal code and CVV are all empty and at least one
        // of expiry month or year is missing; only then is back left to the default handling.
        if (TextUtils.isEmpty(paymentCreditCardNumberPresenter.getNumber()) &&
                (TextUtils.isEmpty(paymentExpirationDatePresenter.getExpMonth()) ||
                        TextUtils.isEmpty(paymentExpirationDatePresenter.getExpYear())) &&
                TextUtils.isEmpty(paymentZipCodePresenter.getZipCode()) &&
                TextUtils.isEmpty(cvvView.getText().toString())) {

            navigation = super.onBackPressed();
        } else {
            // Returning true consumes the back press while the dialog decides what happens next.
            navigation = true;
            showConfirmationDialog(R.string.settings_geofences_unsaved_changes_title, getString(R.string.payment_add_method_unsaved_changes_message), REQUEST_UNSAVED_CHANGES);
        }

        return navigation;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Discard pops the back stack up to and including this fragment's entry, Save reruns
        // onSave from the dialog, and Cancel matches no case, so the form stays as it is.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                FragmentManager fragmentManager = getPaymentAddUpdateActivity().getSupportFragmentManager();
                fragmentManager.popBackStackImmediate(PaymentAddCardFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                onSave(true);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean actionOnEditorKey;

        // Only the Next action is handled and reported as consumed; any other action returns false
        // and keeps its default behaviour.
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                paymentCountryPresenter.setFocus();
                actionOnEditorKey = true;
                break;
            default:
                actionOnEditorKey = false;
        }

        return actionOnEditorKey;
    }

    @Override
    public void onCreditCardNumberEnteredNextClicked() {
        // add focus to the expiry date EditText
        paymentExpirationDatePresenter.setFocus();
    }

    @Override
    public void onExpiryDateFieldClicked() {
        // it listens to the date fields events
        // in case it closes the keyboard if it's opened
        closeSoftKeyboard(false);
    }

    @Override
    public void onDateSet() {
        addFocusToCvvField(true);
    }

    @Override
    public void onCancel() {
        paymentCreditCardNumberPresenter.addFocus(true);
    }

    /**
     * Call the endpoint to save the credit card details if validated
     *
     * @param fromDialog true if the request came from a dialog
     */
    private void onSave(boolean fromDialog) {
        //hide keyboard
        closeSoftKeyboard(fromDialog);

        // validate returns null when any field is empty, and that choice decides between sending
        // the request and showing the missing-details alert.
        CreditCard creditCard = validate();
        if (creditCard != null) {
            // The request carries the retrofit call, the weakly held callback and a progress
            // message, and it runs through the shared request helper.
            Request<PaymentMethod> request = new Request<>(App.getMojioClient().payment()
                    .postCreditCard(creditCard))
                    .withCallback(new SaveCCCallback(this))
                    .withMessage(getString(R.string.payment_dialog_saving));

            getRequestHelper().enqueue(request);
        } else {
            showAlertDialog(R.string.payment_missing_card_details_title, getString(R.string.payment_missing_card_details_message), REQUEST_INVALID_CARD);
        }
    }

    private void showConfirmationDialog(int title, String message, int requestCode) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext())
                .title(title)
                .message(message)
                .positiveButton(R.string.save)
                .negativeButton(R.string.discard)
                .neutralButton(R.string.cancel)
                .target(this, requestCode);

        AlertDialogFragment dialogFragment = builder.build();
        dialogFragment.setOnClickListener(this);
        dialogFragment.show(getFragmentManager(), AlertDialogFragment.class.getSimpleName());
    }

    private void showAlertDialog(int title, String message, int requestCode) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext())
                .title(title)
                .message(message)
                .positiveButton(R.string.ok)
                .target(this, requestCode);

        AlertDialogFragment dialogFragment = builder.build();
        dialogFragment.show(getFragmentManager(), AlertDialogFragment.class.getSimpleName());
    }

    private CreditCard validate() {
        String cardNumber = paymentCreditCardNumberPresenter.getNumber();
        // Dashes shown in the number field are removed before sending; for example, "1234-5678"
        // becomes "12345678".
        cardNumber = cardNumber.replace("-", "");
        // The country is sent as its two-letter code.
        String countryCode = paymentCountryPresenter.getCountry().getAlpha2();

        String expMonth = paymentExpirationDatePresenter.getExpMonth();
        String expYear = paymentExpirationDatePresenter.getExpYear();

        String zipCode = paymentZipCodePresenter.getZipCode();
        String cvv = cvvView.getText().toString();

        // Only emptiness is checked here; no format or length rule is applied to any field.
        boolean validated =
                !TextUtils.isEmpty(cardNumber) &&
                        !TextUtils.isEmpty(countryCode) &&
                        !TextUtils.isEmpty(expMonth) &&
                        !TextUtils.isEmpty(expYear) &&
                        !TextUtils.isEmpty(zipCode) &&
                        !TextUtils.isEmpty(cvv);

        // The argument order follows the CreditCard constructor: number, month, year, CVV,
        // country, postal code.
        return validated ? new CreditCard(cardNumber, expMonth, expYear, cvv, countryCode, zipCode) : null;
    }

    private void onCreditCardSavedSuccess(PaymentMethod paymentMethod) {
        Log.d(TAG, "onCreditCardSavedSuccess");

        // close the keyboard
        View view = getView();
        if (view != null) {
            // The keyboard is closed on the fragment's view only if the view still exists, because
            // the response can arrive after the view is gone.
            ViewUtils.closeSoftKeyboard(view);
        }
        PaymentAddUpdateActivity hostActivity = getPaymentAddUpdateActivity();
        if (hostActivity != null) {
            // The host receives just the id of the new payment method.
            hostActivity.onPaymentMethodAdded(paymentMethod.getId());
        }
    }

    private void onCreditCardSaveFailure(@SuppressWarnings("unused") Response<PaymentMethod> response) {
        // The progress is dismissed before the failure alert appears, and closing that alert
        // refocuses the card number through REQUEST_INVALID_CARD.
        getDialogHelper().dismissProgress();

        String message = getString(R.string.payment_response_dialog_message);
        showAlertDialog(R.string.payment_response_dialog_title, message, REQUEST_INVALID_CARD);
    }

    /**
     * Static and weakly referenced, so a pending call doesn't hold the fragment in memory; if the
     * fragment has been collected, the result is dropped.
     */
    private static class SaveCCCallback implements Callback<PaymentMethod> {

        private WeakReference<PaymentAddCardFragment> parentRef;

        SaveCCCallback(PaymentAddCardFragment paymentFragment) {
            parentRef = new WeakReference<>(paymentFragment);
        }

        @Override
        public void onResponse(Call<PaymentMethod> call, Response<PaymentMethod> response) {
            PaymentAddCardFragment parent = parentRef.get();
            if (parent != null) {
                // A non-2xx response still counts as a response and goes to the failure dialog,
                // not to onFailure.
                if (response.isSuccessful()) {
                    parent.onCreditCardSavedSuccess(response.body());
                } else {
                    parent.onCreditCardSaveFailure(response);
                }
            }
        }

        @Override
        public void onFailure(Call<PaymentMethod> call, Throwable t) {
            PaymentAddCardFragment parent = parentRef.get();
            if (parent != null) {
                // Only a socket timeout offers a retry in the error shown; any other throwable
                // shows the error without one.
                boolean retry = t instanceof SocketTimeoutException;
                parent.getDialogHelper().showError(false, retry);
            }
        }
    }

    /**
     * The expiry and country fields are not touched here; fromDialog is passed through as each
     * field's delay flag.
     */
    private void closeSoftKeyboard(boolean fromDialog) {
        paymentCreditCardNumberPresenter.removeFocus(fromDialog);
        paymentZipCodePresenter.removeFocus(fromDialog);
        removeFocusToCvvField(fromDialog);
    }

    /**
     * With asRunnable true, the keyboard is shown 100 ms later on the UI thread; the date-set and
     * country-cancelled paths use this, while false shows it at once.
     */
    void addFocusToCvvField(boolean asRunnable) {
        if (asRunnable) {
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.showSoftKeyboard(cvvView.getEditText());
                }
            }, 100 /* delay in millis */);

        } else {
            ViewUtils.showSoftKeyboard(cvvView.getEditText());
        }
    }

    /**
     * The same 100 ms posting rule applies here, but the runnable closes the keyboard for the CVV
     * field instead of showing it.
     */
    void removeFocusToCvvField(boolean asRunnable) {
        if (asRunnable) {
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.closeSoftKeyboard(cvvView.getEditText());
                }
            }, 100 /* delay in millis */);

        } else {
            ViewUtils.closeSoftKeyboard(cvvView.getEditText());
        }
    }
}
