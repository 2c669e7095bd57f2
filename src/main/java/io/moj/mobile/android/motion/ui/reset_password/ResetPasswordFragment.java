/*
 * Lets a user pick a new password from a reset link and then signs them straight in. The token and
 * id arrive as arguments, and submit sends a reset request through the request helper.
 * ResetPasswordCallback routes the answer to onResetPasswordSuccess, which logs in with the id and
 * the new password via LoginCallback. Failures go to onResetPasswordFailure, which maps server
 * error codes onto the password field or, for an expired link, opens a resend dialog whose choice
 * comes back through onActivityResult. Outcomes that end the flow call back into
 * ResetPasswordActivity, which the fragment assumes is its host.
 */
package io.moj.mobile.android.motion.ui.reset_password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.i18n.phonenumbers.NumberParseException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.request.ForgotPasswordRequest;
import io.moj.java.sdk.model.request.ResetPasswordRequest;
import io.moj.java.sdk.model.response.RegistrationResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.EmptyCallback;
import io.moj.mobile.android.motion.data.model.AuthServerError;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.ClearErrorTextWatcher;
import io.moj.mobile.android.motion.ui.shared.ResultDialogFragment;
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;
import io.moj.mobile.android.motion.util.AuthUtils;
import io.moj.mobile.android.motion.util.PhoneUtils;
import io.moj.mobile.android.motion.util.RegistrationUtils;
import io.moj.mobile.android.motion.util.ValidationUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = ResetPasswordFragment.class.getSimpleName();
    private static final String BUNDLE_KEY_RESET_TOKEN = "BUNDLE_KEY_RESET_TOKEN";
    private static final String BUNDLE_KEY_ID = "BUNDLE_KEY_ID";
    private static final String TAG_DIALOG_RESEND_LINK = "TAG_DIALOG_RESEND_LINK";
    /**
     * Request code the expired-link dialog reports back with; onActivityResult matches on it.
     */
    private static final int REQUEST_INVALID_LINK = 0;
    private Button submitButton;
    private StickyTextInputLayout passwordEditText;
    private String resetToken;
    /**
     * The id the reset was requested for, either an email or a phone number; it is reused as the
     * login name and to resend the link.
     */
    private String id;

    public static ResetPasswordFragment newInstance(String resetToken, String id) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_RESET_TOKEN, resetToken);
        args.putString(BUNDLE_KEY_ID, id);
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be created through
        // newInstance.
        resetToken = getArguments().getString(BUNDLE_KEY_RESET_TOKEN);
        id = getArguments().getString(BUNDLE_KEY_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_reset_password, container, false);

        passwordEditText = (StickyTextInputLayout) root.findViewById(R.id.edit_password);
        passwordEditText.setOnEditTextClickListener(this);
        passwordEditText.setOnShowHideClickListener(this);
        submitButton = (Button) root.findViewById(R.id.btn_set_password);
        submitButton.setOnClickListener(this);
        passwordEditText.addTextChangedListener(new FieldTextWatcher(passwordEditText));
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_INVALID_LINK && resultCode == Activity.RESULT_OK) {
            // Resend invalid link
            App.getMojioClient().auth().forgotPassword(new ForgotPasswordRequest(id)).enqueue(new EmptyCallback<>());
            // The forgot-password call is fire-and-forget: the activity finishes at once without
            // waiting for its outcome or reporting it.
            getResetPasswordActivity().onResendLink();
        } else if (requestCode == REQUEST_INVALID_LINK && resultCode == ResultDialogFragment.RESULT_NEGATIVE) {
            // Re-enter ID
            getResetPasswordActivity().onStartForgotPassword();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks forwarded from the password layout's inner views arrive here too; only the submit
        // case does more than track an event.
        switch (v.getId()) {
            case R.id.btn_set_password:
                trackEvent(Event.RESET_PASSWORD_TAP_SUBMIT);
                resetPassword();
                break;
            case R.id.edit_text:
                trackEvent(Event.RESET_PASSWORD_TAP_PASSWORD);
                break;
            case R.id.txt_show:
                trackEvent(passwordEditText.isVisiblePasswordInputType() ? Event.RESET_PASSWORD_TAP_PASSWORD_HIDE : Event.RESET_PASSWORD_TAP_PASSWORD_SHOW);
                break;
        }
    }

    @Override
    public Screen getScreen() {
        return Screen.LOGIN_RESET_PASSWORD;
    }

    private void resetPassword() {
        // The same text is sent as both password and confirmation, since the form has a single
        // field.
        String password = passwordEditText.getText().toString();

        String clientId = "YOUR_CLIENT_ID";
        String clientSecret = "YOUR_CLIENT_SECRET";

        // The reset call is authorised with an HTTP Basic value built from the client id and
        // secret, not with a user session.
        String auth = AuthUtils.encodeForBasicAuthentication(clientId, clientSecret);
        String message = getString(R.string.reset_password_resetting);
        ResetPasswordRequest requestBody = new ResetPasswordRequest(password, password, resetToken);

        // The request carries the progress message and ResetPasswordCallback, and the request
        // helper runs it.
        Request<RegistrationResponse> request = new Request<>(
                App.getMojioClient().auth().resetPassword(auth, requestBody)
        )
                .withCallback(new ResetPasswordCallback(this))
                .withMessage(message);
        getRequestHelper().enqueue(request);
    }

    /**
     * Casts without checking, so this fragment only works inside ResetPasswordActivity.
     */
    private ResetPasswordActivity getResetPasswordActivity() {
        return ((ResetPasswordActivity) getActivity());
    }

    /**
     * Called after the sign-in attempt whether or not it succeeded, so the activity finishes with
     * RESULT_OK in both cases; if the fragment is not resumed nothing happens and the activity
     * stays open.
     */
    private void onLoginResponse() {
        if (isResumed()) {
            getResetPasswordActivity().onPasswordResetSuccess();
        }
    }

    private void onResetPasswordSuccess() {
        trackEvent(Event.RESET_PASSWORD_REQUEST_SUCCESS);

        String password = passwordEditText.getText().toString();
        // Emails become null; any other id is treated as a phone number and handed to the
        // authenticator along with the user.
        String phoneNumber = ValidationUtils.isEmailValid(id) ? null : id;
        // Progress is not dismissed here; it stays up through the sign-in and LoginCallback closes
        // it.
        App.getMojioClient().login(id, password).enqueue(DataPersistingCallback.wrap(new LoginCallback(this, phoneNumber)));
    }

    private void onResetPasswordFailure(@Nullable RegistrationResponse registrationResponse) {
        // Closes the progress first so every branch below leaves the form usable.
        getDialogHelper().dismissProgress();

        // A null value means the error response could not be turned into a RegistrationResponse; a
        // generic error dialog is shown and no failure event is tracked.
        if (registrationResponse == null) {
            getDialogHelper().showError(true, false);
        } else {
            trackEvent(Event.RESET_PASSWORD_REQUEST_FAILURE);

            List<RegistrationResponse.Error> errors = registrationResponse.getErrors();
            // Two passes: the first looks only for an expired link, which takes precedence over
            // every other error; the second puts the first known error message on the field.
            if (errors != null && errors.size() > 0) {
                for (RegistrationResponse.Error error : errors) {
                    AuthServerError authServerError = AuthServerError.fromCode(error.getCode());
                    if (authServerError != null) {
                        switch (authServerError) {
                            case INVALID_RESET_LINK:
                                // The field is emptied and its error cleared before the dialog, so
                                // the user starts over with a blank password.
                                passwordEditText.setText(null);
                                passwordEditText.setError(null);
                                try {
                                    // An email is shown as is; a phone number is reformatted for
                                    // the device locale before going into the dialog body.
                                    String resolvedId = ValidationUtils.isEmailValid(id) ? id : PhoneUtils.formatFriendly(id, getResources().getConfiguration().locale);
                                    new AlertDialogFragment.Builder(getContext())
                                            .title(R.string.reset_password_expired_title)
                                            .message(getString(R.string.reset_password_expired_body, resolvedId))
                                            .positiveButton(R.string.reset_password_expired_resend)
                                            .negativeButton(R.string.cancel)
                                            .target(this, REQUEST_INVALID_LINK)
                                            .show(getFragmentManager(), TAG_DIALOG_RESEND_LINK);
                                    // Returning skips the field-error pass, so the dialog is the
                                    // only feedback.
                                    return;
                                } catch (NumberParseException exception) {
                                    // If the phone number cannot be formatted, no dialog is shown;
                                    // the break only leaves the switch, and the second pass below
                                    // puts this error's message on the field instead.
                                    Log.e(TAG, "Error parsing phone number " + id, exception);
                                }
                                break;
                        }
                    }
                }

                // Unknown codes (fromCode returning null) are skipped, and setValidationError
                // keeps only the first message, so with codes A then B the field shows A.
                for (RegistrationResponse.Error error : errors) {
                    AuthServerError authServerError = AuthServerError.fromCode(error.getCode());
                    if (authServerError != null) {
                        setValidationError(getString(authServerError.getRes()), passwordEditText);
                    }
                }
            }

            // Fallback when the list was null, empty or held only unknown codes: a generic server
            // error on the field.
            if (!passwordEditText.hasError()) {
                setValidationError(getString(R.string.reg_error_internal_server_error), passwordEditText);
            }
        }
    }

    private void setValidationError(String message, StickyTextInputLayout editText) {
        // First error wins; later ones for the same field are only logged.
        if (!editText.hasError()) {
            editText.setError(message);
        } else {
            Log.i(TAG, "Received multiple errors for same field (\"" + message + "\")");
        }
    }

    private void onAnyTextChanged() {
        submitButton.setEnabled(passwordEditText.getText().length() > 0);
    }

    /**
     * Holds the fragment weakly so a slow sign-in does not keep a destroyed fragment alive; id is
     * the phone number, or null for an email login.
     */
    private static class LoginCallback implements Callback<User> {
        private WeakReference<ResetPasswordFragment> parentRef;
        private String id;

        public LoginCallback(ResetPasswordFragment parent, @Nullable String id) {
            parentRef = new WeakReference<>(parent);
            this.id = id;
        }

        @Override
        public void onResponse(Call<User> call, Response<User> response) {
            ResetPasswordFragment parent = parentRef.get();
            if (response.isSuccessful()) {
                User user = response.body();
                // The user is stored even when the fragment has already been collected, so a
                // successful sign-in is kept regardless.
                App.getAuthenticator().setUser(user, id);
                if (parent != null) {
                    parent.trackEvent(Event.RESET_PASSWORD_SIGN_IN_SUCCESS);
                    Event.login(parent.getContext(), user);
                }
            } else if (parent != null) {
                parent.trackEvent(Event.RESET_PASSWORD_SIGN_IN_FAILURE);
            }

            // Reached after a successful and an unsuccessful response alike.
            if (parent != null) {
                parent.getDialogHelper().dismissProgress();
                parent.onLoginResponse();
            }
        }

        @Override
        public void onFailure(Call<User> call, Throwable t) {
            ResetPasswordFragment parent = parentRef.get();
            if (parent != null) {
                // dismissProgress is not called here and onLoginResponse is not reached, so the
                // activity stays open; the second argument says whether the call timed out.
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Holds the fragment weakly, like LoginCallback, and routes the reset response to the
     * fragment's success or failure handler.
     */
    private static class ResetPasswordCallback implements Callback<RegistrationResponse> {
        private WeakReference<ResetPasswordFragment> parentRef;

        public ResetPasswordCallback(ResetPasswordFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
            ResetPasswordFragment parent = parentRef.get();
            // Responses that arrive once the fragment is no longer resumed are dropped, and the
            // progress dialog is closed, so the form can be sent again.
            if (parent == null) {
                return;
            }
            if (!parent.isResumed()) {
                parent.getDialogHelper().dismissProgress();
                return;
            }

            if (response.isSuccessful()) {
                parent.onResetPasswordSuccess();
            } else {
                // Parses the error body; a null result makes onResetPasswordFailure show the
                // generic error dialog.
                RegistrationResponse registrationResponse = RegistrationUtils.buildResponse(response);
                parent.onResetPasswordFailure(registrationResponse);
            }
        }

        @Override
        public void onFailure(Call<RegistrationResponse> call, Throwable t) {
            ResetPasswordFragment parent = parentRef.get();
            if (parent != null) {
                // Network-level failure: an error dialog, with the second argument set when the
                // call timed out.
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Inner, non-static class so it can reach the fragment's submit button; it runs the base
     * watcher's handling first, then recomputes whether submit is enabled, which is only while the
     * password is non-empty.
     */
    private class FieldTextWatcher extends ClearErrorTextWatcher {
        public FieldTextWatcher(StickyTextInputLayout editText) {
            super(editText);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
            ResetPasswordFragment.this.onAnyTextChanged();
        }
    }
}
