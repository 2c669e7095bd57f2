/*
 * Lets a user enter an SMS PIN to verify a phone number, ask for a new code, switch to another
 * number, or close the screen. newInstance arguments supply the user id, the number and the
 * logout-on-close flag. The number is kept in saved state and can be replaced later through
 * setPhoneNumber. A full PIN triggers submit, and ValidatePinCallback routes the reply either to
 * onPhoneVerificationSuccess, which deletes every other stored number and finishes, or to a
 * lockout dialog or an inline PIN error. The network callbacks are static nested classes that hold
 * weak references, so a pending call does not keep the fragment alive.
 */
package io.moj.mobile.android.motion.ui.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.response.RegistrationResponse;
import io.moj.java.sdk.model.values.PhoneNumber;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.ModelStateError;
import io.moj.mobile.android.motion.task.LogoutTask;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment;
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar;
import io.moj.mobile.android.motion.ui.splash.SplashActivity;
import io.moj.mobile.android.motion.ui.widget.PinTextInputLayout;
import io.moj.mobile.android.motion.util.IntentUtils;
import io.moj.mobile.android.motion.util.PhoneUtils;
import io.moj.mobile.android.motion.util.RegistrationUtils;
import io.moj.mobile.android.motion.util.ToolbarUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmsVerificationFragment extends BaseFragment implements
        PinTextInputLayout.OnPinChangedListener,
        View.OnClickListener {

    private static final String TAG = SmsVerificationFragment.class.getSimpleName();

    private static final int LOADER_ID_USER = 0;

    private static final String ARG_USER_ID = "ARG_USER_ID";
    private static final String ARG_PHONE_NUMBER = "ARG_PHONE_NUMBER";
    private static final String ARG_LOGOUT_ON_CLOSE = "ARG_LOGOUT_ON_CLOSE";

    private static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";

    public static SmsVerificationFragment newInstance(@NonNull String userId, @Nullable String phoneNumber, boolean logoutOnClose) {
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        args.putBoolean(ARG_LOGOUT_ON_CLOSE, logoutOnClose);
        SmsVerificationFragment f = new SmsVerificationFragment();
        f.setArguments(args);
        return f;
    }

    private CoordinatorLayout coordinatorLayout;
    private TextView instructionsTextView;
    private PinTextInputLayout pinTextInputLayout;
    /**
     * Numbers on the stored user as last delivered by the user loader. This is null until the load
     * finishes or when no user is stored, and in that case success deletes nothing.
     */
    private PhoneNumber[] userPhoneNumbers;
    private String userId;

    /**
     * Besides choosing logout or plain finish on close, this hides the wrong-number prompt and
     * update link when false, and decides whether success sets RESULT_OK.
     */
    private Boolean logoutOnClose;

    // The phone number shown in the instructions text view and
    // used for any validation or update requests.
    private String phoneNumber;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getString(ARG_USER_ID);
        // After recreation the saved number wins over the argument, because setPhoneNumber may
        // have replaced it after the fragment was first created.
        phoneNumber = savedInstanceState == null
                ? getArguments().getString(ARG_PHONE_NUMBER)
                : savedInstanceState.getString(KEY_PHONE_NUMBER);
        logoutOnClose = getArguments().getBoolean(ARG_LOGOUT_ON_CLOSE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sms_verification, container, false);

        coordinatorLayout = (CoordinatorLayout) root.findViewById(R.id.coordinator);
        instructionsTextView = (TextView) root.findViewById(R.id.txt_instructions);

        pinTextInputLayout = (PinTextInputLayout) root.findViewById(R.id.edit_pin);
        pinTextInputLayout.setOnPinChangedListener(this);

        root.findViewById(R.id.txt_resend).setOnClickListener(this);
        // When false, the update link gets no click listener and is hidden, so the txt_update
        // branch of onClick can only run when logoutOnClose is true.
        if (logoutOnClose) {
            root.findViewById(R.id.txt_update).setOnClickListener(this);
        } else {
            root.findViewById(R.id.txt_wrong_phone_number).setVisibility(View.GONE);
            root.findViewById(R.id.txt_update).setVisibility(View.GONE);
        }

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar((AppCompatActivity) getActivity(), toolbar, false, null);
        // Required so onCreateOptionsMenu runs and wires the close item's action view to onClick.
        setHasOptionsMenu(true);

        // Runs after the views are found, because initializeData writes into instructionsTextView.
        initializeData();
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the user loader whose results fill userPhoneNumbers, which
        // onPhoneVerificationSuccess needs for its deletes.
        getLoaderManager().initLoader(LOADER_ID_USER, null, userLoaderCallbacks);
    }

    @Override
    public Screen getScreen() {
        return Screen.REGISTER_SMS_VERIFICATION;
    }

    @Override
    public void onPinChanged(String pin) {
        // Clears any earlier error as soon as the PIN is edited.
        pinTextInputLayout.setError(null);
        // Submits automatically once the PIN reaches the layout's digit count. For example, with 4
        // digits the 4th keystroke submits, and shorter input only clears the error.
        if (pin.length() == pinTextInputLayout.getDigits()) {
            submit(pin);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_resend:
                trackEvent(Event.SMS_VERIFICATION_TAP_RESEND_CODE);
                // Empties the PIN field, then asks for a new code by calling addUpdatePhone for
                // the current number. The reply is shown as a snackbar or an error dialog.
                pinTextInputLayout.setText(null);
                getRequestHelper().enqueue(
                        App.getMojioClient().rest().addUpdatePhone(userId, phoneNumber, true),
                        new ResendCodeCallback(this));
                break;

            case R.id.txt_update:
                trackEvent(Event.SMS_VERIFICATION_TAP_UPDATE_PHONE_NUMBER);
                ((SmsVerificationActivity) getActivity()).onPhoneUpdateRequestedFromSmsScreen(userId, phoneNumber);
                // The replacement number arrives later through the activity's result handling,
                // which calls setPhoneNumber.
                pinTextInputLayout.setText(null);
                break;

            case R.id.btn_close:
                // In logout mode a non-cancelable progress dialog covers the logout, and
                // OnLogoutCallback then restarts at the splash screen. Otherwise the user is
                // refreshed and the activity finishes without setting a result.
                if (logoutOnClose) {
                    new ProgressDialogFragment.Builder(getContext())
                            .cancelable(false)
                            .message(R.string.settings_account_dialog_message_logging_out)
                            .show(getFragmentManager(), ProgressDialogFragment.TAG);
                    App.logout(new OnLogoutCallback(this));
                } else {
                    syncUser();
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the user on every resume, including when returning from the phone update
        // screen.
        syncUser();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PHONE_NUMBER, phoneNumber);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_close_clear, menu);
        // The close item's action view, not the menu item itself, receives this fragment as click
        // listener, so taps reach onClick.
        View actionView = menu.findItem(R.id.close).getActionView();
        actionView.setOnClickListener(this);
    }

    public static String getFragmentTag() {
        return SmsVerificationFragment.class.getSimpleName();
    }

    /**
     * Called by the host activity after the add/update phone screen returns. Later resend, verify
     * and delete requests use the new number.
     */
    public void setPhoneNumber(@NonNull String phoneNumber) {
        this.phoneNumber = phoneNumber;

        // Refresh the instructions with the new phone number.
        initializeData();
    }

    private void initializeData() {
        // A null number leaves the instructions text as inflated. A number that cannot be parsed
        // is shown as the placeholder string rather than raw.
        if (phoneNumber != null) {
            String formattedPhoneNumber;
            try {
                Locale locale = getResources().getConfiguration().locale;
                formattedPhoneNumber = PhoneUtils.formatFriendly(phoneNumber, locale);
            } catch (NumberParseException e) {
                Log.e(TAG, "Error formatting phone number, using placeholder", e);
                formattedPhoneNumber = getString(R.string.sms_verification_phone_default);
            }

            instructionsTextView.setText(getString(R.string.sms_verification_instructions, formattedPhoneNumber));
        }
    }

    private void syncUser() {
        // Does nothing without a user id. The fetched user is handed to DataPersistingCallback and
        // not used here directly.
        if (userId != null) {
            App.getMojioClient()
                    .rest()
                    .getUser(userId)
                    .enqueue(new DataPersistingCallback<User>());
        }
    }

    private void onPhoneVerificationSuccess() {
        trackEvent(Event.SMS_VERIFICATION_RESPONSE_SUCCESS);

        getDialogHelper().dismissProgress();

        // Keeps only the number just verified. Each stored number whose text differs from
        // this.phoneNumber is deleted; for example, stored [A, B] with B verified deletes only A.
        // The loop variable shadows the field, which is why the field is read through this.
        if (userPhoneNumbers != null) {
            for (PhoneNumber phoneNumber : userPhoneNumbers) {
                if (!TextUtils.equals(phoneNumber.getPhoneNumber(), this.phoneNumber)) {
                    // Deletes are queued without waiting for one another, and each one triggers
                    // syncUser whether it succeeds or fails.
                    App.getMojioClient()
                            .rest()
                            .deletePhone(userId, phoneNumber.getPhoneNumber())
                            .enqueue(new DeletePhoneCallback(this));
                }
            }
        }

        // Only logout mode reports RESULT_OK. Otherwise the activity finishes with its default
        // result.
        if (logoutOnClose) {
            getActivity().setResult(Activity.RESULT_OK);
        }
        getActivity().finish();
    }

    private void onPhoneVerificationFailureAccountLocked(String errorMessage) {
        trackEvent(Event.SMS_VERIFICATION_RESPONSE_FAILURE);

        // Lockout errors go in a dialog; other failures go inline on the PIN field.
        getDialogHelper().dismissProgress();
        // The dialog helper holds the dialog until resume, since a reply may come while paused.
        getDialogHelper().show(AlertDialogFragment.newInstance(
                getString(R.string.dialog_title_network_error),
                errorMessage,
                getString(R.string.ok),
                null,
                null,
                true,
                null
        ), AlertDialogFragment.class.getSimpleName());
    }

    private void onPhoneVerificationFailure(String errorMessage) {
        trackEvent(Event.SMS_VERIFICATION_RESPONSE_FAILURE);

        getDialogHelper().dismissProgress();
        // The error stays until the next PIN edit clears it in onPinChanged.
        pinTextInputLayout.setError(errorMessage);
    }

    private void submit(String pin) {
        // The verifyPin call is wrapped with DataPersistingCallback around ValidatePinCallback,
        // and the validating message is attached to the request. The success and failure handlers
        // dismiss progress through the dialog helper.
        Request<PhoneNumber> request = new Request<>(App.getMojioClient()
                .rest()
                .verifyPin(userId, phoneNumber, pin))
                .withCallback(DataPersistingCallback.wrap(new ValidatePinCallback(this)))
                .withMessage(getString(R.string.sign_up_dialog_validating_message));

        getRequestHelper().enqueue(request);
    }

    private LoaderManager.LoaderCallbacks<User> userLoaderCallbacks = new LoaderManager.LoaderCallbacks<User>() {

        @Override
        public Loader<User> onCreateLoader(int id, Bundle args) {
            // Loads the stored User whose id is this fragment's userId.
            return new EntityLoader<>(getContext(), User.class, userId);
        }

        @Override
        public void onLoadFinished(Loader<User> loader, User user) {
            // A null user clears the numbers, so a later success deletes nothing.
            userPhoneNumbers = user != null ? user.getPhoneNumbers() : null;
        }

        @Override
        public void onLoaderReset(Loader<User> loader) {
            // do nothing
        }
    };

    /**
     * After logout finishes, opens the splash screen with back-stack-clearing flags. It does
     * nothing if the fragment has already been collected.
     */
    private static class OnLogoutCallback implements LogoutTask.Callback {

        private WeakReference<SmsVerificationFragment> parentRef;

        OnLogoutCallback(SmsVerificationFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onLogout() {
            SmsVerificationFragment parent = parentRef.get();
            if (parent != null) {
                Intent intent = SplashActivity.newIntent(parent.getContext());
                parent.startActivity(IntentUtils.addClearBackstackFlags(intent));
            }
        }
    }

    /**
     * Both outcomes refetch the user, so the stored copy follows the server whether or not the
     * delete went through.
     */
    private static class DeletePhoneCallback implements retrofit2.Callback<MessageResponse> {

        private WeakReference<SmsVerificationFragment> parentRef;

        DeletePhoneCallback(SmsVerificationFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            SmsVerificationFragment parent = parentRef.get();
            if (parent != null) {
                parent.syncUser();
            }
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            SmsVerificationFragment parent = parentRef.get();
            if (parent != null) {
                parent.syncUser();
            }
        }
    }

    /**
     * Reports the outcome of a resend request. Success shows a confirmation snackbar only while
     * the fragment is resumed. An error body that maps to a ModelStateError shows that error's
     * string, and any other error opens the generic error dialog.
     */
    private static class ResendCodeCallback implements retrofit2.Callback<PhoneNumber> {

        private WeakReference<SmsVerificationFragment> parentRef;

        ResendCodeCallback(SmsVerificationFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<PhoneNumber> call, Response<PhoneNumber> response) {
            if (response.isSuccessful()) {
                SmsVerificationFragment parent = parentRef.get();
                if (parent != null && parent.isResumed()) {
                    ThemedSnackbar
                            .PRIMARY
                            .make(parent.coordinatorLayout, R.string.sms_verification_resend_confirmation, Snackbar.LENGTH_LONG)
                            .show();
                }
            } else {
                RegistrationResponse registrationResponse = RegistrationUtils.buildResponse(response);
                // An error is built only when the body parses into a RegistrationResponse that has
                // a message; otherwise it stays null.
                ModelStateError error = registrationResponse != null && registrationResponse.getMessage() != null
                        ? ModelStateError.fromError(registrationResponse.getMessage())
                        : null;

                if (error != null) {
                    SmsVerificationFragment parent = parentRef.get();
                    if (parent != null && parent.isResumed()) {
                        ThemedSnackbar
                                .PRIMARY
                                .make(parent.coordinatorLayout, error.getResId(), Snackbar.LENGTH_LONG)
                                .show();
                    }
                } else {
                    // A null throwable marks the error as not a timeout when the dialog is shown.
                    onError(null);
                }
            }
        }

        @Override
        public void onFailure(Call<PhoneNumber> call, Throwable t) {
            Log.e(TAG, "Failed to request new SMS code", t);
            onError(t);
        }

        /**
         * Unlike the snackbar paths, this shows the error dialog whether or not the fragment is
         * resumed, as long as it still exists.
         */
        private void onError(Throwable t) {
            SmsVerificationFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(
                        true,
                        t != null && t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Turns the verifyPin reply into the fragment's success, lockout or invalid-code handling.
     */
    private static class ValidatePinCallback implements Callback<PhoneNumber> {

        private WeakReference<SmsVerificationFragment> parentFrag;

        ValidatePinCallback(SmsVerificationFragment frag) {
            this.parentFrag = new WeakReference<>(frag);
        }

        @Override
        public void onResponse(Call<PhoneNumber> call, Response<PhoneNumber> response) {
            SmsVerificationFragment frag = parentFrag.get();
            // Responses that arrive after the fragment is gone are ignored.
            if (frag == null || !frag.isAdded()) {
                return;
            }

            if (response.isSuccessful()) {
                frag.onPhoneVerificationSuccess();
            } else {
                RegistrationResponse registrationResponse = RegistrationUtils.buildResponse(response);
                ModelStateError error = registrationResponse != null && registrationResponse.getMessage() != null
                        ? ModelStateError.fromError(registrationResponse.getMessage())
                        : null;

                // A mapped server message is treated as a lockout and shown in a dialog. An
                // unmapped failure is reported as an invalid code on the PIN field.
                if (error != null) {
                    // A result of -1 means no single minute count was found, so the error string
                    // is formatted without an argument.
                    int lockoutMinutes = getAccountLockedTimeMinutes(registrationResponse.getMessage());
                    frag.onPhoneVerificationFailureAccountLocked(
                            lockoutMinutes == -1
                                    ? frag.getString(error.getResId())
                                    : frag.getString(error.getResId(), lockoutMinutes));
                } else {
                    frag.onPhoneVerificationFailure(frag.getString(R.string.sms_verification_error_invalid_code));
                }
            }
        }

        @Override
        public void onFailure(Call<PhoneNumber> call, Throwable t) {
            SmsVerificationFragment frag = parentFrag.get();
            // Failure checks only that the fragment still exists, not isAdded, before showing the
            // error dialog. A timeout is flagged when the throwable is a SocketTimeoutException.
            if (frag == null) {
                return;
            }

            frag.getDialogHelper().showError(
                    true,
                    t instanceof SocketTimeoutException);
        }

        /**
         * Collects every run of digits in the message and returns it only when there is exactly
         * one. For example, "locked for 15 minutes" gives 15, while "2 tries, wait 30 minutes"
         * finds two runs and gives -1. A null message or one with no digits also gives -1.
         */
        private int getAccountLockedTimeMinutes(String errorMessage) {
            if (errorMessage != null) {
                Pattern pattern = Pattern.compile("\\d+");
                Matcher matcher = pattern.matcher(errorMessage);
                List<Integer> matches = new ArrayList<>();
                while (matcher.find()) {
                    matches.add(Integer.valueOf(matcher.group()));
                }

                if (matches.size() == 1) {
                    return matches.get(0);
                }
            }

            return -1;
        }
    }
}
