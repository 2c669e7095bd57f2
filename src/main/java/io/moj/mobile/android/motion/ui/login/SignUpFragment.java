/*
 * Runs the sign-up screen of the login flow: it collects phone, email and password, validates them
 * locally, registers the account, then logs the new user in. Depending on whether the app flavour
 * requires explicit terms acceptance, the view shows either a legal footer with privacy and terms
 * links or a terms checkbox whose state is kept by the login activity. Submitting shows a blocking
 * progress dialog and starts a registration call. Its callback either reports field or server
 * errors or starts a login call, whose callback stores the user and hands control back to the
 * login activity.
 */
package io.moj.mobile.android.motion.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.request.RegistrationRequest;
import io.moj.java.sdk.model.response.RegistrationResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.model.AuthServerError;
import io.moj.mobile.android.motion.ui.shared.NoUnderlineURLSpan;
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment;
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;
import io.moj.mobile.android.motion.util.AuthUtils;
import io.moj.mobile.android.motion.util.PhoneUtils;
import io.moj.mobile.android.motion.util.RegistrationUtils;
import io.moj.mobile.android.motion.util.UrlUtils;
import io.moj.mobile.android.motion.util.ValidationUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-up form fragment; the phone, email and password fields and the dialog helper come from the
 * parent form class. It listens for taps on the button, scroll view and checkbox.
 */
public class SignUpFragment extends LoginFormFragment implements TextView.OnEditorActionListener,
                                                                 View.OnClickListener {
    private static final String TAG = SignUpFragment.class.getSimpleName();

    /**
     * Root of the inflated layout; onResume requests window insets on it, so createView must have
     * run first.
     */
    private View root;
    private Button signUpButton;
    /**
     * Assigned only when terms acceptance is required, so every use must sit behind the same
     * flavour check or it is null.
     */
    private CheckBox termsCheckbox;

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_sign_up, container, false);

        signUpButton = root.findViewById(R.id.btn_sign_up);
        signUpButton.setOnClickListener(this);

        ScrollView scrollView = root.findViewById(R.id.scrollview);
        scrollView.setOnClickListener(this);

        // If we don't have to get acceptance of TOS, then use two links at the bottom
        if (!App.getFlavourManager().isTosAcceptanceRequired())
        {

            TextView legalFooterTextView = root.findViewById(R.id.txt_legal_footer);
            // The resource HTML becomes a mutable Spannable so link spans can be attached to
            // substrings of it in place.
            Spannable legalText = Spannable.Factory.getInstance().newSpannable(
                    Html.fromHtml(getString(R.string.sign_up_legal_footer))
            );
            root.findViewById(R.id.container_tos_check).setVisibility(View.GONE);
            legalFooterTextView.setVisibility(View.VISIBLE);
            // Link failures are thrown as IllegalStateException and caught below, so a bad
            // translation only logs and the screen still opens.
            try {
                String privacyText = getString(R.string.sign_up_legal_footer_privacy_linked);
                // A null span means the given substring was not found in the footer text; that is
                // checked only after the text is set.
                NoUnderlineURLSpan privacySpan =
                        NoUnderlineURLSpan.link(legalText, privacyText, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                trackEvent(Event.LANDING_CLICK_POLICY);
                                // The fragment may have been detached by the time the link is
                                // tapped, so the launch is skipped when there is no context.
                                Context context = getContext();
                                if (context != null) {
                                    UrlUtils.launch(context, getString(R.string.sign_up_privacy_url));
                                }
                            }
                        });

                String termsText = getString(R.string.sign_up_legal_footer_tos_linked);
                NoUnderlineURLSpan termsSpan =
                        NoUnderlineURLSpan.link(legalText, termsText, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                trackEvent(Event.LANDING_CLICK_TERMS);
                                Context context = getContext();
                                if (context != null) {
                                    UrlUtils.launch(context, getString(R.string.sign_up_terms_url));
                                }
                            }
                        });
                // The text is set before the null checks, so the footer still shows even when one
                // or both links could not be attached.
                legalFooterTextView.setText(legalText);
                legalFooterTextView.setMovementMethod(LinkMovementMethod.getInstance());

                // Both link checks run after the footer is on screen; either failure lands in the
                // catch below and is only logged.
                if (privacySpan == null) {
                    throw new IllegalStateException("Could not link '" + privacyText + "'");
                }
                if (termsSpan == null) {
                    throw new IllegalStateException("Could not link '" + termsText + "'");
                }
            }
            catch (IllegalStateException e) {
                Log.e(TAG, "Could not link legal footer - this is likely due to a missing translation", e);
            }

        }
        else    // If we do have to get acceptance of TOS, then we use a checkbox with a link in it
                // to the TOS
        {

            TextView legalCheckboxTextView = root.findViewById(R.id.txt_tos);
            Spannable legalCheckboxText = Spannable.Factory.getInstance().newSpannable(
                    Html.fromHtml(getString(R.string.sign_up_legal_check_tos))
            );
            termsCheckbox = root.findViewById(R.id.check_tos);
            // The fragment itself handles checkbox taps; see the check_tos case in onClick.
            termsCheckbox.setOnClickListener(this);
            root.findViewById(R.id.txt_legal_footer).setVisibility(View.GONE);
            legalCheckboxTextView.setVisibility(View.VISIBLE);
            try
            {
                // Resolves the theme's link colour attribute to a colour resource so the checkbox
                // link matches the theme; unlike the footer, this span gets an explicit colour.
                TypedValue outValue = new TypedValue();
                getContext().getTheme().resolveAttribute(R.attr.textLinkColor, outValue, true);
                int linkColor = ContextCompat.getColor(getContext(), outValue.resourceId);
                String tosLinkedText = getString(R.string.sign_up_legal_check_tos_linked);
                NoUnderlineURLSpan tosCheckboxSpan =
                        NoUnderlineURLSpan.link(legalCheckboxText, tosLinkedText, linkColor, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                trackEvent(Event.LANDING_CLICK_TERMS);
                                // If the checkbox is just being used for info, then just launch a
                                // link to the tos.
                                if (getContext().getResources().getBoolean(R.bool.sign_up_checkbox_implicit_acceptance)) {
                                    UrlUtils.launch(
                                            getContext(),
                                            getContext().getString(R.string.sign_up_terms_url)
                                                        );
                                }
                                // Otherwise, ask for TOS acceptance, passing the current acceptance
                                // state from the login activity
                                else
                                {
                                    // Otherwise the login activity is asked to show the terms
                                    // flow, given the current acceptance state; the result comes
                                    // back through isTermsAccepted on the next onResume.
                                    getLoginActivity().onTosRequired(getLoginActivity().isTermsAccepted());
                                }
                            }
                        });

                legalCheckboxTextView.setText(legalCheckboxText);
                legalCheckboxTextView.setMovementMethod(LinkMovementMethod.getInstance());
                if (tosCheckboxSpan == null) {
                    throw new IllegalStateException("Could not link '" + tosLinkedText + "'");
                }
            }
            catch (IllegalStateException e) {
                Log.e(TAG, "Could not link legal text in checkbox - this is likely due to a missing translation", e);
            }
        }
        

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewCompat.requestApplyInsets(root);

        if (App.getFlavourManager().isTosAcceptanceRequired()) {
            // Guarded by the same flavour check that created termsCheckbox, which keeps it
            // non-null here.
            termsCheckbox.setChecked(getLoginActivity().isTermsAccepted());

            tryEnableSignUpButton();
        }
    }

    @Override
    public Screen getScreen() {
        return Screen.REGISTER;
    }

    @Override
    public void submit() {
        signUpButton.performClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_tos:
                // isChecked already reflects the new state here, because the checkbox toggles
                // itself before the listener runs.
                if (termsCheckbox.isChecked()) {
                    // With implicit acceptance, ticking accepts the terms at once. Otherwise the
                    // terms flow runs first, and onResume later syncs the box to the real
                    // acceptance state.
                    if (getContext().getResources().getBoolean(R.bool.sign_up_checkbox_implicit_acceptance)) {
                        getLoginActivity().setTermsAccepted(true);
                        tryEnableSignUpButton();
                    } else {
                        getLoginActivity().onTosRequired(getLoginActivity().isTermsAccepted());
                    }
                } else {
                    // Unticking always withdraws acceptance, which disables the button.
                    getLoginActivity().setTermsAccepted(false);
                    tryEnableSignUpButton();
                }
                break;
            case R.id.btn_sign_up: {
                trackEvent(Event.SIGNUP_TAP_SIGNUP);

                // Phone and email are trimmed, but the password is kept exactly as typed, so
                // leading or trailing spaces are part of it.
                String phoneNumber = phoneEditText.getText().toString().trim();
                String email = emailEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString();

                // Do some validation before trying to sign up
                phoneEditText.setError(ValidationUtils.validatePhoneNumber(getContext(), phoneEditText.getCountryCode() + phoneNumber));
                emailEditText.setError(ValidationUtils.validateEmail(getContext(), email));
                // A boolean resource picks strict or basic password rules; each validator returns
                // the error message, which setError shows on the field.
                passwordEditText.setError(getContext().getResources().getBoolean(R.bool.sign_up_require_strict_password) ?
                                                  ValidationUtils.validatePasswordStrict(getContext(), password) :
                                                  ValidationUtils.validatePassword(getContext(), password));


                // If all the fields were ok...
                if (!phoneEditText.hasError() && !emailEditText.hasError() && !passwordEditText.hasError()) {
                    // Show the progress fragment, then start the registration and login process
                    new ProgressDialogFragment.Builder(getContext())
                            .message(R.string.sign_up_dialog_registering_message)
                            .cancelable(false)
                            .show(getFragmentManager(), ProgressDialogFragment.TAG);

                    // The number is rebuilt from the selected country code plus the trimmed
                    // digits, the same string the validator checked, then formatted for the
                    // server.
                    phoneNumber = PhoneUtils.formatServer(phoneEditText.getCountryCode() + phoneNumber);

                    // Builds an HTTP Basic credential from the client id and secret; the register
                    // call takes it with the request.
                    String auth = AuthUtils.encodeForBasicAuthentication(
                            "YOUR_CLIENT_ID",
                            "YOUR_CLIENT_SECRET"
                                                                        );
                    // The built request is kept by the callback, so login later uses exactly the
                    // submitted email, formatted phone and password.
                    RegistrationRequest request = new RegistrationRequest.Builder()
                            .email(email)
                            .password(password)
                            .phone(phoneNumber)
                            .build();

                    // The callback holds only a weak reference to the fragment; the fragment can
                    // be collected while the request is pending.
                    App.getMojioClient().auth().register(auth, request).enqueue(new
                                                                                        RegistrationCallback(SignUpFragment.this,
                                                                                                             request));
                }
            }
            break;
        }
    }

    @Override
    public void onAnyTextChanged() {
        tryEnableSignUpButton();
    }

    @Override
    protected void onCountryCodeClicked() {
        trackEvent(Event.SIGNUP_TAP_COUNTRY_SELECTOR);
    }

    @Override
    protected void onPhoneEditTextClicked() {
        trackEvent(Event.SIGNUP_TAP_PHONE);
    }

    @Override
    protected void onEmailEditTextClicked() {
        trackEvent(Event.SIGNUP_TAP_EMAIL);
    }

    @Override
    protected void onPasswordEditTextClicked() {
        trackEvent(Event.SIGNUP_TAP_PASSWORD);
    }

    @Override
    protected void onShowPasswordClicked() {
        trackEvent(Event.SIGNUP_TAP_PASSWORD_SHOW);
    }

    @Override
    protected void onHidePasswordClicked() {
        trackEvent(Event.SIGNUP_TAP_PASSWORD_HIDE);
    }

    @Override
    protected boolean isSubmitButtonEnabled() {
        return signUpButton.isEnabled();
    }

    /**
     * Called only after a successful registration; it logs in with the same credentials and passes
     * the phone number on to be stored with the user.
     */
    private void onRegistrationSuccess(String email, String phoneNumber, String password) {
        trackEvent(Event.SIGNUP_RESPONSE_SIGNUP_SUCCESS);

        // Now login
        App.getMojioClient().login(email, password).enqueue(new LoginCallback(this, phoneNumber));
    }

    /**
     * Dismisses the progress dialog, then shows an error. A null body gives a generic error;
     * otherwise the first recognised error is shown on its field.
     */
    private void onRegistrationFailed(final RegistrationResponse response) {
        getDialogHelper().dismissProgress();

        if (response == null) {
            getDialogHelper().showError(true, false);
        }
        else {
            List<RegistrationResponse.Error> errors = response.getErrors();
            // For example, errors [unknown code, email exists]: the unknown code maps to null and
            // is skipped, the second sets the email field error and returns, so no modal appears.
            if (errors != null && errors.size() > 0) {
                for (RegistrationResponse.Error error : errors) {
                    AuthServerError serverError = AuthServerError.fromCode(error.getCode());
                    if (serverError != null) {
                        switch (serverError.getCategory()) {
                            case PHONE:
                                trackEvent(serverError == AuthServerError.PHONE_NUMBER_EXISTS ?
                                        Event.SIGNUP_RESPONSE_SIGNUP_ERROR_INVALID_PHONE_DUPLICATE :
                                        Event.SIGNUP_RESPONSE_SIGNUP_ERROR_INVALID_PHONE);
                                setValidationError(getString(serverError.getRes()), phoneEditText);
                                // Each recognised category returns right away, so at most one
                                // field error comes from a response and the modal below is
                                // skipped.
                                return;
                            case EMAIL:
                                trackEvent(serverError == AuthServerError.EMAIL_EXISTS ?
                                        Event.SIGNUP_RESPONSE_SIGNUP_ERROR_INVALID_EMAIL_DUPLICATE :
                                        Event.SIGNUP_RESPONSE_SIGNUP_ERROR_INVALID_EMAIL);
                                setValidationError(getString(serverError.getRes()), emailEditText);
                                return;
                            case PASSWORD:
                                trackEvent(Event.SIGNUP_RESPONSE_SIGNUP_ERROR_INVALID_PASSWORD);
                                setValidationError(getString(serverError.getRes()), passwordEditText);
                                return;
                        }
                    }
                }
            }
            // Reached when the list is null or empty or no code maps to a known phone, email or
            // password error.
            getDialogHelper().showModalError(
                    getString(R.string.dialog_title_network_error),
                    getString(R.string.reg_error_create_account_fail),
                    true);
        }
    }

    /**
     * End of the sign-up chain: it runs after a login response that is neither 500 nor 503,
     * whether login succeeded or not.
     */
    private void onAuthenticationCompleted() {
        getDialogHelper().dismissProgress();
        getLoginActivity().onSuccess();
    }

    /**
     * Keeps the first message on a field; a later one for the same field is only logged, not
     * shown.
     */
    private void setValidationError(String message, StickyTextInputLayout editText) {
        // If the field has no error yet, set the error, otherwise just log it
        if (!editText.hasError()) {
            editText.setError(message);
        } else {
            Log.i(TAG, "Received multiple errors for same field (\"" + message + "\")");
        }
    }

    /**
     * Enabled only when all three fields are non-empty and, if the flavour requires it, the terms
     * are accepted. For example, filled fields with acceptance required but not yet given leave it
     * disabled.
     */
    private void tryEnableSignUpButton() {
        signUpButton.setEnabled(
                phoneEditText.getText().length() > 0 &&
                emailEditText.getText().length() > 0 &&
                passwordEditText.getText().length() > 0 &&
                (
                    !App.getFlavourManager().isTosAcceptanceRequired() ||
                    getLoginActivity().isTermsAccepted()
                )
        );
    }

    /**
     * Static with a weak parent reference, so the pending call does not keep the fragment alive.
     */
    private static class RegistrationCallback implements Callback<RegistrationResponse> {
        private WeakReference<SignUpFragment>   parentRef;
        private RegistrationRequest             request;

        RegistrationCallback(SignUpFragment parent, RegistrationRequest request) {
            this.parentRef = new WeakReference<>(parent);
            this.request = request;
        }

        @Override
        public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
            SignUpFragment parent = parentRef.get();
            // Responses that arrive while the fragment is gone or not resumed are dropped without
            // touching its views.
            if (parent != null && parent.isResumed()) {
                // 500 and 503 are treated as maintenance and are checked before isSuccessful, so
                // they never reach the field-error path.
                if (response.code() == 500 || response.code() == 503) {
                    parent.getDialogHelper().dismissProgress();
                    parent.getLoginActivity().onDownForMaintenance();
                }
                else if (response.isSuccessful()) {
                    parent.onRegistrationSuccess(request.getEmail(), request.getPhoneNumber(), request.getPassword());
                }
                else {
                    // Any other non-success code, for example 400, is turned into a
                    // RegistrationResponse, possibly null, and passed to onRegistrationFailed.
                    RegistrationResponse responseBody = RegistrationUtils.buildResponse(response);
                    parent.onRegistrationFailed(responseBody);
                }
            }
        }

        @Override
        public void onFailure(Call<RegistrationResponse> call, Throwable t) {
            SignUpFragment parent = parentRef.get();
            if (parent != null) {
                // The second argument tells the dialog helper whether the failure was a timeout.
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
            Log.e(TAG, "Failed to start registration", t);
        }
    }

    /**
     * Logs in after registration; like RegistrationCallback, it holds the fragment only weakly.
     */
    private static class LoginCallback implements Callback<User> {
        private WeakReference<SignUpFragment> parentRef;
        /**
         * Formatted phone number from the registration request, stored with the user on successful
         * login.
         */
        private String phoneNumber;

        LoginCallback(SignUpFragment parent, @Nullable String phoneNumber) {
            this.parentRef = new WeakReference<>(parent);
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onResponse(Call<User> call, Response<User> response) {
            SignUpFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                if (response.code() == 500 || response.code() == 503) {
                    parent.getDialogHelper().dismissProgress();
                    parent.getLoginActivity().onDownForMaintenance();
                    return;
                }
                else if (response.isSuccessful()) {
                    User user = response.body();

                    // Saves the logged-in user and phone number before the analytics calls and
                    // before control returns to the login activity.
                    App.getAuthenticator().setUser(user, phoneNumber);

                    parent.trackEvent(Event.SIGNUP_RESPONSE_SIGNUP_SIGNIN_SUCCESS);
                    Event.login(parent.getContext(), user);
                }
                else {
                    parent.trackEvent(Event.SIGNUP_RESPONSE_SIGNUP_SIGNIN_FAILURE);
                }

                // Runs after both success and non-maintenance failure, so a failed login still
                // dismisses progress and tells the login activity it succeeded.
                parent.onAuthenticationCompleted();
            }
        }

        @Override
        public void onFailure(Call<User> call, Throwable t) {
            SignUpFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }
}
