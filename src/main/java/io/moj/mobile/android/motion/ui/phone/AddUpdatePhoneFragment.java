/*
 * Lets a user enter a phone number with a country code, validates it, and registers it on the
 * server through two chained calls: first deleting that number for the user, then adding it. The
 * country code comes from the device locale, from saved state, or from CountryCodeDialogFragment,
 * whose result arrives through onActivityResult. Network callbacks hold the fragment weakly. They
 * report to onPhoneUpdateSuccess, which passes the number to the hosting AddUpdatePhoneActivity,
 * or to onPhoneUpdateFailure, which shows a field error. The close action logs the user out and
 * restarts at SplashActivity.
 */
package io.moj.mobile.android.motion.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.response.RegistrationResponse;
import io.moj.java.sdk.model.values.PhoneNumber;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.model.AuthServerError;
import io.moj.mobile.android.motion.data.model.Country;
import io.moj.mobile.android.motion.task.LogoutTask;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.login.CountryCodeDialogFragment;
import io.moj.mobile.android.motion.ui.shared.ClearErrorTextWatcher;
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment;
import io.moj.mobile.android.motion.ui.splash.SplashActivity;
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;
import io.moj.mobile.android.motion.util.IntentUtils;
import io.moj.mobile.android.motion.util.PhoneUtils;
import io.moj.mobile.android.motion.util.RegistrationUtils;
import io.moj.mobile.android.motion.util.ToolbarUtils;
import io.moj.mobile.android.motion.util.ValidationUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that facilitates adding or updating phone number
 */
public class AddUpdatePhoneFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    private static final String BUNDLE_KEY_USER_ID = "BUNDLE_KEY_USER_ID";
    private static final String BUNDLE_KEY_PHONE_NUMBER = "BUNDLE_KEY_PHONE_NUMBER";

    /**
     * Keys for the selected country and the typed text kept across recreation. EXTRA_COUNTRY_CODE
     * is also the extra read from the country picker's result intent.
     */
    private static final String EXTRA_COUNTRY_CODE = "EXTRA_COUNTRY_CODE";
    private static final String EXTRA_PHONE = "EXTRA_PHONE";

    /**
     * Request code used to match the country picker's result. It is set on the dialog when it is
     * shown and again in onResume.
     */
    private static final int REQUEST_CODE_COUNTRY_CODE = 9998;
    private static final String TAG = AddUpdatePhoneFragment.class.getSimpleName();

    /**
     * Fallback when the device region has no known calling code or cannot be read: US with code 1.
     */
    private static final Country DEFAULT_COUNTRY =
            new Country(null, Locale.US.getCountry(), 1);

    private String userId, phoneNumber;
    private boolean isAddMode;  // add phone vs update phone
    private StickyTextInputLayout phoneEditText;
    private Button submitButton;
    /**
     * The current country. It is saved in onSaveInstanceState and compared with the picker's
     * result to detect a change.
     */
    private Country selectedCountry;

    /**
     * userId identifies whose number is changed, and a null phoneNumber puts the fragment in add
     * mode.
     */
    public static AddUpdatePhoneFragment newInstance(String userId, String phoneNumber) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_USER_ID, userId);
        args.putString(BUNDLE_KEY_PHONE_NUMBER, phoneNumber);
        AddUpdatePhoneFragment f = new AddUpdatePhoneFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getString(BUNDLE_KEY_USER_ID);
        phoneNumber = getArguments().getString(BUNDLE_KEY_PHONE_NUMBER);
        isAddMode = phoneNumber == null;    // specifying no number for update will add it
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_add_update_phone, container, false);

        submitButton = (Button) root.findViewById(R.id.btn_add_update);
        submitButton.setOnClickListener(this);
        phoneEditText = (StickyTextInputLayout) root.findViewById(R.id.edit_phone);
        // Each edit clears the field's error and rechecks whether the submit button should be
        // enabled.
        phoneEditText.addTextChangedListener(new FieldTextWatcher(phoneEditText));
        // The country code label shares this fragment's onClick, which tells the clicks apart by
        // the txt_country_code id.
        phoneEditText.setOnCountryCodeClickListener(this);

        // Setup title, button and description visibility
        TextView descriptionTextView = (TextView) root.findViewById(R.id.txt_add_update_phone_description);
        TextView footerTextView = (TextView) root.findViewById(R.id.txt_add_update_phone_footer);
        View descriptionView = root.findViewById(R.id.view_description_placeholder);
        View footerView = root.findViewById(R.id.view_footer_placeholder);
        // Add mode shows the description and footer texts and hides their placeholders; update
        // mode does the reverse.
        if (isAddMode) {
            ((TextView) root.findViewById(R.id.txt_add_update_phone_title)).
                    setText(getString(R.string.add_update_phone_add_phone));
            submitButton.setText(R.string.add_update_phone_add);
            descriptionTextView.setVisibility(View.VISIBLE);
            footerTextView.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
        } else {
            ((TextView) root.findViewById(R.id.txt_add_update_phone_title)).
                    setText(getString(R.string.add_update_phone_update_phone));
            submitButton.setText(R.string.add_update_phone_update);
            descriptionTextView.setVisibility(View.GONE);
            footerTextView.setVisibility(View.GONE);
            descriptionView.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
        }

        // After recreation the saved country and text are restored instead of running the locale
        // lookup, so the user's choice is not replaced by the device default.
        if (savedInstanceState != null) {
            Country country = Parcels.unwrap(savedInstanceState.getParcelable(EXTRA_COUNTRY_CODE));
            setCountry(country);
            phoneEditText.setText(savedInstanceState.getString(EXTRA_PHONE));
        } else if (!phoneEditText.hasText()) {
            Country country;
            try {
                Locale locale = getResources().getConfiguration().locale;
                int countryCode = PhoneUtils.getInstance()
                        .getCountryCodeForRegion(locale.getCountry());

                // A code of 0 means the region has no known code, so DEFAULT_COUNTRY with code 1
                // is used. Any nonzero code is paired with the device's own region.
                country = countryCode != 0 ? new Country(null, locale.getCountry(), countryCode) : DEFAULT_COUNTRY;
                Log.d(TAG, "Read country from device: " + country);
            } catch (IllegalArgumentException e) {
                country = DEFAULT_COUNTRY;
                Log.w(TAG, "Error reading country from device, defaulted to " + country, e);
            }
            setCountry(country);
        }

        setupActionBar(root);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Country is wrapped with Parceler so it can go into the Bundle, and onCreateView unwraps
        // it.
        outState.putParcelable(EXTRA_COUNTRY_CODE, Parcels.wrap(selectedCountry));
        outState.putString(EXTRA_PHONE, phoneEditText.getText().toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked country replaces the current one only when it differs. The old field error is
        // then cleared, since it may refer to the previous code.
        if (requestCode == REQUEST_CODE_COUNTRY_CODE && resultCode == Activity.RESULT_OK) {
            Country selectedCountry = Parcels.unwrap(data.
                    getParcelableExtra(EXTRA_COUNTRY_CODE));
            if (selectedCountry != null && !this.selectedCountry.equals(selectedCountry)) {
                phoneEditText.setError(null);
                setCountry(selectedCountry);
            }
        }
        // Whenever the picker returns, whether or not a country was chosen, the keyboard reopens
        // if the field is still empty.
        if (requestCode == REQUEST_CODE_COUNTRY_CODE && phoneEditText.getText().length() < 1) {
            ViewUtils.showSoftKeyboard(phoneEditText.getEditText());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_close_clear, menu);

        // Handle clicks on the close action view
        final View actionView = menu.findItem(R.id.close).getActionView();

        actionView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ensure target is set for CountryCodeDialogFragment
        Fragment fragment = getFragmentManager().findFragmentByTag(CountryCodeDialogFragment.TAG);
        // A dialog restored after recreation gets this fragment as its target again, so its result
        // still reaches onActivityResult.
        if (fragment != null) {
            fragment.setTargetFragment(this, REQUEST_CODE_COUNTRY_CODE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A non-cancelable progress dialog stays up while logout runs. OnLogoutCallback then
            // moves to SplashActivity.
            case R.id.btn_close:
                new ProgressDialogFragment.Builder(getContext())
                        .cancelable(false)
                        .message(R.string.settings_account_dialog_message_logging_out)
                        .show(getFragmentManager(), ProgressDialogFragment.TAG);
                App.logout(new OnLogoutCallback(this));
                break;
            case R.id.btn_add_update:
                // The country code shown in the field is put before the trimmed input, and the
                // combined string is validated. validatePhoneNumber supplies the error text, which
                // decides whether the request goes ahead.
                final String phone = phoneEditText.getCountryCode() + phoneEditText.getText().toString().trim();
                phoneEditText.setError(ValidationUtils.validatePhoneNumber(getContext(), phone));
                if (!phoneEditText.hasError()) {
                    // The server-formatted number is stored and used for both the delete call and
                    // the add call that follows it.
                    phoneNumber = PhoneUtils.formatServer(phone);
                    // Delete existing phone if it exists
                    final Request<MessageResponse> request = new Request<>(
                            App.getMojioClient().rest()
                                    .deletePhone(userId, phoneNumber))
                            .withCallback(new DeletePhoneCallback(this, userId, phoneNumber))
                            .withMessage(getString(R.string.add_update_registering_phone));
                    // The request helper runs the delete with a progress message, and
                    // DeletePhoneCallback then issues the add call.
                    getRequestHelper().enqueue(request);
                }
                break;
            case R.id.txt_country_code:
                // The keyboard closes before the picker opens, and onActivityResult may reopen it.
                ViewUtils.closeSoftKeyboard(v);
                final CountryCodeDialogFragment dialog = CountryCodeDialogFragment
                        .newInstance(selectedCountry);
                dialog.setTargetFragment(this, REQUEST_CODE_COUNTRY_CODE);
                dialog.show(getFragmentManager(), CountryCodeDialogFragment.TAG);
                break;
            default:
                break;
        }
    }

    @Override
    public Screen getScreen() {
        return null;    // TODO: add
    }

    /**
     * A null country is still stored but leaves the displayed code as it was.
     */
    private void setCountry(Country country) {
        selectedCountry = country;
        if (country != null) {
            phoneEditText.setCountryCode(PhoneUtils.formatCountryCode(country.getCode()));
        }
    }

    /**
     * Submit is enabled for any non-empty text, leaving length and format checks to
     * validatePhoneNumber when the button is pressed.
     */
    public void onAnyTextChanged() {
        // TODO: is this sufficient for enabling button? needs to accommodate 7-digit & 1 country code
        submitButton.setEnabled(phoneEditText.getText().length() > 0);
    }

    /**
     * Dismisses the progress dialog and hands the number to the host. The cast requires the host
     * to be an AddUpdatePhoneActivity.
     */
    private void onPhoneUpdateSuccess(String phoneNumber) {
        trackEvent(Event.ADD_PHONE_RESPONSE_SUCCESS);
        getDialogHelper().dismissProgress();

        ((AddUpdatePhoneActivity)getActivity()).onPhoneUpdated(phoneNumber);
    }

    /**
     * With no parsed response, a generic error dialog is shown. Otherwise the first error code
     * that AuthServerError recognises becomes the field error. If none is recognised, the internal
     * server error text is used, so the field always ends up with a message.
     */
    private void onPhoneUpdateFailure(RegistrationResponse response) {
        trackEvent(Event.ADD_PHONE_RESPONSE_FAILURE);
        getDialogHelper().dismissProgress();
        if (response == null) {    // No response provided
            getDialogHelper().showError();
        } else {    // Handle errors (all errors presuming server bug)
            final List<RegistrationResponse.Error> errors = response.getErrors();
            if (errors != null && errors.size() > 0) {
                for (RegistrationResponse.Error error : errors) {
                    final AuthServerError serverError = AuthServerError.fromCode(error.getCode());
                    if (serverError != null) {
                        setValidationError(getString(serverError.getRes()), phoneEditText);
                    }
                }
            }

            if (!phoneEditText.hasError()) {
                setValidationError(getString(R.string.reg_error_internal_server_error), phoneEditText);
            }
        }
    }

    /**
     * Keeps only the first error for a field; any later ones are only logged.
     */
    private void setValidationError(String message, StickyTextInputLayout editText) {
        if (!editText.hasError()) {
            editText.setError(message);
        } else {
            Log.i(TAG, "Received multiple errors for same field (\"" + message + "\")");
        }
    }

    private void setupActionBar(View root) {
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar((AppCompatActivity)getActivity(), toolbar, false, null);   // TODO: set title?
        setHasOptionsMenu(true);
    }

    /**
     * Callback listener for logout task
     */
    private static class OnLogoutCallback implements LogoutTask.Callback {

        /**
         * Held weakly, so a logout that finishes after the fragment is gone does not keep it
         * alive, and then nothing is started.
         */
        private WeakReference<AddUpdatePhoneFragment> parentRef;

        OnLogoutCallback(AddUpdatePhoneFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onLogout() {
            AddUpdatePhoneFragment parent = parentRef.get();
            if (parent != null) {
                // SplashActivity is started with the back-stack flags from IntentUtils added to
                // the intent.
                final Intent intent = SplashActivity.newIntent(parent.getContext());
                parent.startActivity(IntentUtils.addClearBackstackFlags(intent));
            }
        }
    }

    /**
     * Request callback to handle add phone API call
     */
    private static class AddUpdatePhoneCallback implements Callback<PhoneNumber> {
        private WeakReference<AddUpdatePhoneFragment> parentRef;
        /**
         * The server-formatted number sent in the add call. On success it is passed to the
         * authenticator and to the host.
         */
        private String phoneNumber;

        public AddUpdatePhoneCallback(AddUpdatePhoneFragment parent, String phoneNumber) {
            this.parentRef = new WeakReference<>(parent);
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onResponse(Call<PhoneNumber> call, Response<PhoneNumber> response) {
            AddUpdatePhoneFragment parent = parentRef.get();
            // Responses are handled only while the fragment is still referenced and resumed.
            if (parent != null && parent.isResumed()){
                if (response.isSuccessful()) {
                    App.getAuthenticator().setPhoneNumber(phoneNumber); // need to set in client, too
                    parent.onPhoneUpdateSuccess(phoneNumber);
                } else {
                    // An error body is turned into a RegistrationResponse so onPhoneUpdateFailure
                    // can map its error codes to messages.
                    final RegistrationResponse registrationResponse = RegistrationUtils.buildResponse(response);
                    parent.onPhoneUpdateFailure(registrationResponse);
                }
            }
        }

        @Override
        public void onFailure(Call<PhoneNumber> call, Throwable t) {
            AddUpdatePhoneFragment parent = parentRef.get();
            // The error dialog is told whether the failure was a socket timeout.
            if (parent != null) {
                // TODO: check for internet!!!
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Request callback to handle delete phone API call
     */
    private static class DeletePhoneCallback implements Callback<MessageResponse> {
        private WeakReference<AddUpdatePhoneFragment> parentRef;
        private String userId, phoneNumber;

        public DeletePhoneCallback(AddUpdatePhoneFragment parent, String userId, String phoneNumber) {
            this.parentRef = new WeakReference<>(parent);
            this.userId = userId;
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            // Any HTTP response, even an error status, goes on to the add call, so a failed delete
            // does not stop the number being added. The add call is enqueued directly rather than
            // through the request helper.
            App.getMojioClient().rest()
                    .addUpdatePhone(userId, phoneNumber, true)
                    .enqueue(new AddUpdatePhoneCallback(parentRef.get(), phoneNumber));
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            // Only a transport failure of the delete ends the chain, and it shows an error dialog.
            AddUpdatePhoneFragment parent = parentRef.get();
            if (parent != null) {
                // TODO: check for internet!!!
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Watcher to clear validation errors when user modifies the fields
     */
    private class FieldTextWatcher extends ClearErrorTextWatcher {
        public FieldTextWatcher(final StickyTextInputLayout editText) {
            super(editText);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The parent class clears the field's error first, then the submit button state is
            // refreshed.
            super.onTextChanged(s, start, before, count);
            onAnyTextChanged();
        }
    }
}
