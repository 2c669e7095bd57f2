/*
 * Collects a phone number (with a country calling code) or an email address, validates whichever
 * is filled in, and asks the auth service to send a password-reset token. If both are filled in,
 * the phone number wins. The country code comes from saved state, or else from the device locale,
 * or else a US default, and the user can change it through CountryCodeDialogFragment, whose result
 * comes back through onActivityResult. The request goes through the request helper with a
 * ForgotPasswordCallback that holds only a weak reference to the fragment. Success opens an alert
 * whose OK notifies the host activity, and server errors are mapped onto the matching field.
 */
package io.moj.mobile.android.motion.ui.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.request.ForgotPasswordRequest;
import io.moj.java.sdk.model.response.RegistrationResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.model.AuthServerError;
import io.moj.mobile.android.motion.data.model.Country;
import io.moj.mobile.android.motion.ui.reset_password.ResetPasswordActivity;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.ClearErrorTextWatcher;
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;
import io.moj.mobile.android.motion.util.PermissionUtils;
import io.moj.mobile.android.motion.util.PhoneUtils;
import io.moj.mobile.android.motion.util.RegistrationUtils;
import io.moj.mobile.android.motion.util.ValidationUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordFragment extends LoginFragment implements View.OnClickListener,
        TextView.OnEditorActionListener,
        View.OnFocusChangeListener {

    private static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    /**
     * Request code for the country picker result; onResume uses it again to re-attach the picker
     * to this fragment.
     */
    private static final int REQUEST_CODE_COUNTRY_CODE = 9998;
    private static final int REQUEST_CODE_ALERT_FRAG = 1;

    /**
     * Used as the key both in saved state and in the picker's result intent, so the picker must
     * return the country under this same string.
     */
    private static final String EXTRA_COUNTRY_CODE = "EXTRA_COUNTRY_CODE";
    private static final String EXTRA_PHONE = "EXTRA_PHONE";
    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";

    private static final String ALERT_FRAGMENT_TAG = "ALERT_FRAGMENT_TAG";

    /**
     * US region with calling code 1, used when the locale lookup gives 0 or throws.
     */
    private static final Country DEFAULT_COUNTRY = new Country(null, Locale.US.getCountry(), 1);

    private StickyTextInputLayout phoneEditText;
    private StickyTextInputLayout emailEditText;
    private Button requestCodeButton;
    /**
     * Written only through setCountry, saved in onSaveInstanceState, and compared against the
     * picker's choice in onActivityResult.
     */
    private Country selectedCountry;

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    /**
     * Shared by the phone field's text box and its country code view, so it branches on the
     * clicked view's id.
     */
    private View.OnClickListener phoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_country_code:
                    ViewUtils.closeSoftKeyboard(v);
                    // The target fragment and request code route the picked country back to
                    // onActivityResult; the analytics hook fires after the dialog is shown.
                    CountryCodeDialogFragment dialog = CountryCodeDialogFragment.newInstance(selectedCountry);
                    dialog.setTargetFragment(ForgotPasswordFragment.this, REQUEST_CODE_COUNTRY_CODE);
                    dialog.show(getFragmentManager(), CountryCodeDialogFragment.TAG);
                    onCountryCodeClicked();
                    break;
                case R.id.edit_text:
                    onPhoneEditTextClicked();
                    break;
            }
        }
    };

    /**
     * Registered only as the email field's text-box click listener, so only the edit_text id is
     * handled.
     */
    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit_text:
                    onEmailEditTextClicked();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        phoneEditText = (StickyTextInputLayout) root.findViewById(R.id.edit_phone);
        phoneEditText.setOnEditTextClickListener(phoneClickListener);
        phoneEditText.setOnCountryCodeClickListener(phoneClickListener);

        emailEditText = (StickyTextInputLayout) root.findViewById(R.id.edit_email);
        emailEditText.setOnEditTextClickListener(emailClickListener);

        requestCodeButton = (Button) root.findViewById(R.id.btn_request_code);
        requestCodeButton.setOnClickListener(this);

        phoneEditText.addTextChangedListener(new FieldTextWatcher(phoneEditText));
        emailEditText.addTextChangedListener(new FieldTextWatcher(emailEditText));

        phoneEditText.setOnFocusChangeListener(this);
        emailEditText.setOnFocusChangeListener(this);

        // The restore path puts back the country and both texts written by onSaveInstanceState and
        // skips the locale lookup entirely.
        if (savedInstanceState != null) {
            Country country = Parcels.unwrap(savedInstanceState.getParcelable(EXTRA_COUNTRY_CODE));
            setCountry(country);
            phoneEditText.setText(savedInstanceState.getString(EXTRA_PHONE));
            emailEditText.setText(savedInstanceState.getString(EXTRA_EMAIL));
        } else if (!phoneEditText.hasText()) {
            // Only update country if we got here without any saved state
            Country country;
            try {
                Locale locale = getResources().getConfiguration().locale;
                // A region with no calling code gives 0 and falls back to DEFAULT_COUNTRY.
                int countryCode = PhoneUtils.getInstance().getCountryCodeForRegion(locale.getCountry());
                // A nonzero calling code builds a Country for the locale's region; a region such
                // as one with no calling code yields 0 and uses DEFAULT_COUNTRY.
                country = countryCode != 0 ? new Country(null, locale.getCountry(), countryCode) : DEFAULT_COUNTRY;
                Log.d(TAG, "Read country from device: " + country);

            } catch (IllegalArgumentException e) {
                country = DEFAULT_COUNTRY;
                Log.w(TAG, "Error reading country from device, defaulted to " + country, e);

            }

            setCountry(country);
        }

        // Autocomplete emails are offered only when GET_ACCOUNTS is already granted; no permission
        // is requested here.
        if (PermissionUtils.hasPermission(getContext(), Manifest.permission.GET_ACCOUNTS)) {
            populateEmail();
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The phone field gets the keyboard first because submit checks the phone number before
        // the email.
        ViewUtils.showSoftKeyboard(phoneEditText.getEditText());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_COUNTRY_CODE, Parcels.wrap(selectedCountry));
        outState.putString(EXTRA_PHONE, phoneEditText.getText().toString());
        outState.putString(EXTRA_EMAIL, emailEditText.getText().toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_COUNTRY_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked country replaces the current one only if it differs, so choosing
                    // the same country keeps any existing phone error.
                    Country selectedCountry = Parcels.unwrap(data.getParcelableExtra(EXTRA_COUNTRY_CODE));
                    if (!this.selectedCountry.equals(selectedCountry)) {
                        phoneEditText.setError(null);
                        setCountry(selectedCountry);
                    }
                }

                // Reopens the keyboard whenever the phone field is still empty, whether the picker
                // returned OK or was cancelled.
                if (phoneEditText.getText().length() < 1) {
                    ViewUtils.showSoftKeyboard(phoneEditText.getEditText());
                }

                break;
            // The OK button of the success alert lands here; what happens next depends on the
            // host: LoginActivity gets onSuccess, ResetPasswordActivity gets
            // onPasswordResetLinkSent, and any other host gets nothing.
            case REQUEST_CODE_ALERT_FRAG:
                if (resultCode == Activity.RESULT_OK) {
                    Activity hostActivity = getActivity();
                    if (hostActivity != null) {
                        if (hostActivity instanceof LoginActivity) {
                            getLoginActivity().onSuccess();
                        } else if (hostActivity instanceof ResetPasswordActivity) {
                            ResetPasswordActivity resetPasswordActivity = (ResetPasswordActivity) hostActivity;
                            resetPasswordActivity.onPasswordResetLinkSent();
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After recreation the picker dialog may still be showing; pointing it at this new
        // instance keeps its result from being lost.
        Fragment countryPicker = getFragmentManager().findFragmentByTag(CountryCodeDialogFragment.TAG);
        if (countryPicker != null) {
            countryPicker.setTargetFragment(this, REQUEST_CODE_COUNTRY_CODE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_request_code:
                trackEvent(Event.FORGOT_PASSWORD_TAP_SUBMIT);
                submit();
                break;
        }
    }

    /**
     * Fills the email field's dropdown with the emails the authenticator returns, in set iteration
     * order.
     */
    private void populateEmail() {
        Set<String> emails = App.getAuthenticator().getEmails();
        emailEditText.setCompletionAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line,
                emails.toArray(new String[emails.size()])));
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        // Only the IME "done" action submits and is consumed; every other action returns false so
        // the system handles it.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus erases that field's text, so a phone number is cleared when focus moves to
        // the email field, and the reverse.
        if (!hasFocus) {
            switch (v.getId()) {
                case R.id.edit_phone:
                    phoneEditText.setText(null);
                    break;
                case R.id.edit_email:
                    emailEditText.setText(null);
                    break;
            }
        }
    }

    @Override
    public Screen getScreen() {
        return Screen.LOGIN_FORGOT_PASSWORD;
    }

    /**
     * Protected analytics hooks fired from the click listeners; a subclass may override them to
     * report different events.
     */
    protected void onCountryCodeClicked() {
        trackEvent(Event.FORGOT_PASSWORD_TAP_COUNTRY_SELECTOR);
    }

    protected void onPhoneEditTextClicked() {
        trackEvent(Event.FORGOT_PASSWORD_TAP_PHONE);
    }

    protected void onEmailEditTextClicked() {
        trackEvent(Event.FORGOT_PASSWORD_TAP_EMAIL);
    }

    /**
     * A null country is stored but leaves the country code shown in the field unchanged.
     */
    private void setCountry(Country country) {
        selectedCountry = country;
        if (country != null) {
            phoneEditText.setCountryCode(PhoneUtils.formatCountryCode(country.getCode()));
        }
    }

    private void submit() {
        // Both errors are cleared before validation so that only errors from this attempt stay
        // visible.
        phoneEditText.setError(false);
        emailEditText.setError(false);

        String phoneNumber = phoneEditText.getText().toString().trim();
        String email = emailEditText.getText().toString().trim();

        // Phone takes priority and email is read only when the phone text is blank; if both are
        // blank, submit does nothing and shows no error.
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Validation runs on the displayed country code joined to the trimmed number, so the
            // country code is part of what is checked.
            String phoneNumberValidationError = ValidationUtils.validatePhoneNumber(getContext(), phoneEditText.getCountryCode() + phoneNumber);
            if (phoneNumberValidationError == null) {
                // The same server-formatted number goes into both the request and the callback, so
                // the success dialog shows what was sent.
                final String serverPhone = PhoneUtils.formatServer(phoneEditText.getCountryCode() + phoneNumber);

                // The Request pairs the auth call with its callback and a progress message, and
                // the request helper enqueues it.
                Request<RegistrationResponse> request = new Request<>(App.getMojioClient().auth().forgotPassword(new ForgotPasswordRequest(serverPhone)),
                        new ForgotPasswordCallback(this, true, serverPhone))
                        .withMessage(getString(R.string.forgot_password_requesting_token));
                getRequestHelper().enqueue(request);
            } else {
                phoneEditText.setError(phoneNumberValidationError);
            }
        } else if (!TextUtils.isEmpty(email)) {
            String emailValidationError = ValidationUtils.validateEmail(getContext(), email);
            if (emailValidationError == null) {
                Request<RegistrationResponse> request = new Request<>(App.getMojioClient().auth().forgotPassword(new ForgotPasswordRequest(email)),
                        new ForgotPasswordCallback(this, false, email))
                        .withMessage(getString(R.string.forgot_password_requesting_token));
                getRequestHelper().enqueue(request);
            } else {
                emailEditText.setError(emailValidationError);
            }
        }
    }

    /**
     * Static with a weak reference so a pending call does not keep the fragment alive;
     * identifierIsPhone chooses the dialog text and the field that gets errors.
     */
    private static class ForgotPasswordCallback implements Callback<RegistrationResponse> {
        private WeakReference<ForgotPasswordFragment> parentRef;
        private boolean identifierIsPhone;
        private String identifier;

        ForgotPasswordCallback(ForgotPasswordFragment parent, boolean identifierIsPhone, String identifier) {
            this.parentRef = new WeakReference<>(parent);
            this.identifierIsPhone = identifierIsPhone;
            this.identifier = identifier;
        }

        @Override
        public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
            ForgotPasswordFragment parent = parentRef.get();
            // Responses that arrive while the fragment is gone or not resumed are dropped,
            // including the progress dismissal.
            if (parent != null && parent.isResumed()) {
                // 500 and 503 are checked before isSuccessful and handled as maintenance through
                // the login activity.
                if (response.code() == 500 || response.code() == 503) {
                    parent.getDialogHelper().dismissProgress();
                    parent.getLoginActivity().onDownForMaintenance();
                } else if (response.isSuccessful()) {
                    parent.onRequestPasswordResetTokenSuccess(identifierIsPhone, identifier);
                } else {
                    // Any other non-2xx response has its body parsed; a null result leads to the
                    // generic error in the failure handler.
                    RegistrationResponse responseBody = RegistrationUtils.buildResponse(response);
                    parent.onRequestPasswordResetTokenFailure(responseBody, identifierIsPhone, identifier);
                }
            }
        }

        @Override
        public void onFailure(Call<RegistrationResponse> call, Throwable t) {
            // Network failures need only a live fragment, not a resumed one; a
            // SocketTimeoutException sets the timeout flag for the error display.
            ForgotPasswordFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Dismisses progress and shows a confirmation alert targeted at this fragment, so its OK comes
     * back to onActivityResult with REQUEST_CODE_ALERT_FRAG.
     */
    private void onRequestPasswordResetTokenSuccess(boolean identifierIsPhone, String identifier) {
        trackEvent(Event.FORGOT_PASSWORD_REQUEST_SUCCESS);

        getDialogHelper().dismissProgress();
        // The phone or email message resource is chosen here, and the identifier is later filled
        // in as its format argument.
        int message = identifierIsPhone ? R.string.forgot_password_dialog_reset_password_phone : R.string.forgot_password_dialog_reset_password_email;
        if (identifierIsPhone) {
            try {
                Locale locale = getResources().getConfiguration().locale;
                // Reformats the server-style number for display in the device locale; if parsing
                // fails, a placeholder string is shown instead.
                identifier = PhoneUtils.formatFriendly(identifier, locale);
            } catch (NumberParseException e) {
                Log.e(TAG, "Error formatting phone number, using placeholder", e);
                identifier = getString(R.string.sms_verification_phone_default);
            }
        }
        new AlertDialogFragment.Builder(getContext())
                .title(R.string.forgot_password_dialog_reset_password)
                .message(getString(message, identifier))
                .positiveButton(R.string.ok)
                .target(this, REQUEST_CODE_ALERT_FRAG)
                .build()
                .show(getFragmentManager(), ALERT_FRAGMENT_TAG);
    }

    private void onRequestPasswordResetTokenFailure(RegistrationResponse response, boolean identifierIsPhone, String identifier) {
        getDialogHelper().dismissProgress();

        // A null body shows the generic error without tracking the failure event.
        if (response == null) {
            getDialogHelper().showError();
        } else {
            trackEvent(Event.FORGOT_PASSWORD_REQUEST_FAILURE);

            //pull error codes from server response and set text fields accordingly
            List<RegistrationResponse.Error> errors = response.getErrors();
            if (errors != null && errors.size() > 0) {

                AuthServerError serverError = null;
                // Each pass overwrites serverError, so only the last error in the list decides the
                // message and the field.
                for (RegistrationResponse.Error error : errors) {
                    serverError = AuthServerError.fromCode(error.getCode());
                }

                if (serverError != null) {
                    switch (serverError.getCategory()) {
                        case PHONE:
                            setValidationError(getString(serverError.getRes()), phoneEditText);
                            break;
                        case EMAIL:
                            setValidationError(getString(serverError.getRes()), emailEditText);
                            break;
                        // Errors that could concern either identifier go on the field that was
                        // actually submitted; categories not listed set no field error.
                        case EMAIL_OR_PHONE:
                            setValidationError(getString(serverError.getRes()), identifierIsPhone ? phoneEditText : emailEditText);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Enabled when either field has at least one character, e.g. phone "" and email "a" gives
     * enabled, and both empty gives disabled.
     */
    public void onAnyTextChanged() {
        requestCodeButton.setEnabled(phoneEditText.getText().length() > 0 || emailEditText.getText().length() > 0);
    }

    /**
     * The first error on a field is kept; later ones for the same field are only logged.
     */
    private void setValidationError(String message, StickyTextInputLayout editText) {
        if (!editText.hasError()) {
            editText.setError(message);
        } else {
            Log.i(TAG, "Received multiple errors for same field (\"" + message + "\")");
        }
    }

    /**
     * Inner, not static, so it can call onAnyTextChanged; the base class's onTextChanged runs
     * first.
     */
    private class FieldTextWatcher extends ClearErrorTextWatcher {
        FieldTextWatcher(StickyTextInputLayout editText) {
            super(editText);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
            onAnyTextChanged();
        }
    }

}
