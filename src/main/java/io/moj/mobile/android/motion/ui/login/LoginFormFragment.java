/*
 * Shared base for the login forms with phone, email and password fields. onCreateView has the
 * subclass inflate its layout and then finds the fields. It restores their values from saved state
 * or, on a fresh start with an empty phone field, picks a country from the device locale, and then
 * attaches watchers and listeners that call the abstract hooks. A country code dialog returns the
 * chosen country through onActivityResult, and selectedCountry sets the prefix shown in the phone
 * field. The email completion list switches between device accounts and suggestions built from a
 * fixed domain list, depending on whether a domain is being typed.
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
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.Country;
import io.moj.mobile.android.motion.ui.shared.ClearErrorTextWatcher;
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;
import io.moj.mobile.android.motion.util.EmailDomains;
import io.moj.mobile.android.motion.util.PermissionUtils;
import io.moj.mobile.android.motion.util.PhoneUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.util.Locale;
import java.util.Set;

import org.parceler.Parcels;

public abstract class LoginFormFragment extends LoginFragment implements TextView.OnEditorActionListener {
    private static final String TAG = LoginFormFragment.class.getSimpleName();

    /**
     * Fallback of the US region with dialing code 1, used when the locale yields no code or
     * reading it throws.
     */
    private static final Country DEFAULT_COUNTRY = new Country(null, Locale.US.getCountry(), 1);
    private static final String EXTRA_COUNTRY_CODE = "EXTRA_COUNTRY_CODE";
    private static final String EXTRA_PHONE = "EXTRA_PHONE";
    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";
    private static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";

    /**
     * Used when the dialog's target is set, both on open and in onResume, and checked in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_COUNTRY_CODE = 9998;

    protected StickyTextInputLayout phoneEditText;
    protected StickyTextInputLayout emailEditText;
    protected StickyTextInputLayout passwordEditText;

    private Country selectedCountry;
    /**
     * True while the completion list holds device accounts and false while it holds domain
     * suggestions, so a list is only rebuilt when the mode changes rather than on every keystroke.
     */
    private boolean isEmailAutocompleteLocalList = true;

    /*
        Abstract methods
        ---------------------------------------------------------------------------------------------
    */
    public abstract void submit();
    /**
     * The inflated layout must contain edit_phone, edit_email, edit_password and
     * txt_permanent_sign_in_warning, which onCreateView looks up without null checks.
     */
    public abstract View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    /**
     * Hook run after any text change in any of the three fields.
     */
    protected abstract void onAnyTextChanged();
    protected abstract boolean isSubmitButtonEnabled();
    protected abstract void onCountryCodeClicked();
    protected abstract void onPhoneEditTextClicked();
    protected abstract void onEmailEditTextClicked();
    protected abstract void onPasswordEditTextClicked();
    protected abstract void onShowPasswordClicked();
    protected abstract void onHidePasswordClicked();

    /*
        LoginFragment overrides
        ---------------------------------------------------------------------------------------------
    */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = createView(inflater, container, savedInstanceState);

        phoneEditText = (StickyTextInputLayout) root.findViewById(R.id.edit_phone);
        emailEditText = (StickyTextInputLayout) root.findViewById(R.id.edit_email);
        passwordEditText = (StickyTextInputLayout) root.findViewById(R.id.edit_password);

        // show the sign-in warning if the current flavour requires it
        View warning = root.findViewById(R.id.txt_permanent_sign_in_warning);
        warning.setVisibility(App.getFlavourManager().showSignInPermanentlyWarning() ? View.VISIBLE : View.GONE);

        // restore saved state or attempt autofilling any fields
        if (savedInstanceState != null) {
            // Unwrapped with Parceler and may be null, in which case setCountry clears
            // selectedCountry but leaves the prefix as it is.
            Country country = Parcels.unwrap(savedInstanceState.getParcelable(EXTRA_COUNTRY_CODE));
            setCountry(country);
            phoneEditText.setText(savedInstanceState.getString(EXTRA_PHONE));
            emailEditText.setText(savedInstanceState.getString(EXTRA_EMAIL));
            passwordEditText.setText(savedInstanceState.getString(EXTRA_PASSWORD));
        } else if (!phoneEditText.hasText()) {
            Country country;
            try {
                // attempt to read the default country from the device
                Locale locale = getResources().getConfiguration().locale;
                int countryCode = PhoneUtils.getInstance().getCountryCodeForRegion(locale.getCountry());
                // libphonenumber returns 0 for a region it does not know, and that case falls back
                // to DEFAULT_COUNTRY; a locale country of GB instead gives a Country with code 44.
                country = countryCode != 0 ? new Country(null, locale.getCountry(), countryCode) : DEFAULT_COUNTRY;
                Log.d(TAG, "Read country from device: " + country);
            } catch (IllegalArgumentException e) {
                country = DEFAULT_COUNTRY;
                Log.w(TAG, "Error reading country from device, defaulted to " + country, e);
            }

            setCountry(country);
        }

        // Fills the email completion list with device accounts before any watcher is attached.
        fillAutocompleteListWithEmailAccounts();

        // set any listeners for user interaction
        phoneEditText.addTextChangedListener(new FieldTextWatcher(phoneEditText));
        // Watchers are attached only after the fields were filled above, so restoring or
        // autofilling fires neither onAnyTextChanged nor the watchers' own handling.
        emailEditText.addTextChangedListener(new EmailTextWatcher(emailEditText));
        passwordEditText.addTextChangedListener(new FieldTextWatcher(passwordEditText));
        // One listener serves both the country code prefix and the text field, telling them apart
        // by view id.
        phoneEditText.setOnCountryCodeClickListener(phoneClickListener);
        phoneEditText.setOnEditTextClickListener(phoneClickListener);
        emailEditText.setOnEditTextClickListener(emailClickListener);
        passwordEditText.getEditText().setOnEditorActionListener(this);
        passwordEditText.setOnEditTextClickListener(passwordClickListener);
        passwordEditText.setOnShowHideClickListener(passwordClickListener);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save values of important fields
        outState.putParcelable(EXTRA_COUNTRY_CODE, Parcels.wrap(selectedCountry));
        // Saved as plain strings and written back into the fields by onCreateView.
        outState.putString(EXTRA_PHONE, phoneEditText.getText().toString());
        outState.putString(EXTRA_EMAIL, emailEditText.getText().toString());
        outState.putString(EXTRA_PASSWORD, passwordEditText.getText().toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled dialog leaves the country unchanged.
        if (requestCode == REQUEST_CODE_COUNTRY_CODE && resultCode == Activity.RESULT_OK) {
            // the country code changed as a result of the country code dialog
            Country country = Parcels.unwrap(data.getParcelableExtra(EXTRA_COUNTRY_CODE));
            // Picking the country that is already selected changes nothing and keeps any field
            // errors.
            if (!selectedCountry.equals(country)) {
                phoneEditText.setError(null);
                passwordEditText.setError(false);
                setCountry(country);
            }
        }

        // the country code dialog has closed and the phone field is empty
        // show the soft keyboard on the phone field so that the user can enter a number
        if (requestCode == REQUEST_CODE_COUNTRY_CODE && phoneEditText.getText().length() < 1) {
            // Runs after the dialog closes with any result, including a cancel, as long as the
            // phone field is empty.
            ViewUtils.showSoftKeyboard(phoneEditText.getEditText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // reattach this fragment as the target of an existing country code dialog
        Fragment countryPicker = getFragmentManager().findFragmentByTag(CountryCodeDialogFragment.TAG);
        if (countryPicker != null) {
            countryPicker.setTargetFragment(this, REQUEST_CODE_COUNTRY_CODE);
        }
    }

    @Override
    public void onRetryRequest() {
        // A retry repeats the subclass's submit.
        submit();
    }

    /*
        TextView.OnEditorActionListener overrides
        ---------------------------------------------------------------------------------------------
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done key only submits when the submit button would be enabled, and returning true
        // for every action skips the default editor-action handling.
        if (actionId == EditorInfo.IME_ACTION_DONE && isSubmitButtonEnabled()) {
            submit();
        }

        return true;
    }

    /*
        Getters & Setters
        ---------------------------------------------------------------------------------------------
    */
    public void setPhoneNumber(String number) throws NumberParseException {
        // Parses against the locale's region, so a number without a plus sign is read as national.
        // A parse failure throws before any field changes, and an empty or null input clears the
        // field but keeps the country. The region stays the locale's even when a plus prefix gives
        // another dialing code: a US locale with a +44 number yields region US with code 44.
        String formattedNumber = null;
        if (!TextUtils.isEmpty(number)) {
            Locale locale = getResources().getConfiguration().locale;
            PhoneNumberUtil phoneUtil = PhoneUtils.getInstance();
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, locale.getCountry());
            formattedNumber = PhoneUtils.formatFriendly(phoneNumber, false);
            setCountry(new Country(null, locale.getCountry(), phoneNumber.getCountryCode()));
        }

        phoneEditText.setText(formattedNumber);
    }

    public void setCountry(Country country) {
        selectedCountry = country;
        if (country != null) {
            // A null country updates selectedCountry but leaves the displayed prefix unchanged.
            phoneEditText.setCountryCode(PhoneUtils.formatCountryCode(country.getCode()));
        }
    }

    /*
        Listeners
        ---------------------------------------------------------------------------------------------
    */
    private View.OnClickListener phoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_country_code:
                    // The dialog is shown under its TAG so onResume can find it again after
                    // recreation, and the target returns the pick to onActivityResult.
                    ViewUtils.closeSoftKeyboard(v);

                    // show the country code dialog
                    CountryCodeDialogFragment dialog = CountryCodeDialogFragment.newInstance(selectedCountry);
                    dialog.setTargetFragment(LoginFormFragment.this, REQUEST_CODE_COUNTRY_CODE);
                    dialog.show(getFragmentManager(), CountryCodeDialogFragment.TAG);

                    onCountryCodeClicked();

                    break;
                case R.id.edit_text:
                    onPhoneEditTextClicked();

                    break;
            }
        }
    };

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

    private View.OnClickListener passwordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit_text:
                    onPasswordEditTextClicked();

                    break;
                case R.id.txt_show:
                    // One toggle view serves both actions; which hook runs depends on whether the
                    // field currently shows the password as visible text.
                    if (passwordEditText.isVisiblePasswordInputType()) {
                        onHidePasswordClicked();
                    } else {
                        onShowPasswordClicked();
                    }
                    break;
            }
        }
    };

    /*
        Internal methods
        ---------------------------------------------------------------------------------------------
    */

    private void fillAutocompleteListWithEmailAccounts() {
        // Becomes an empty array rather than null when the permission is missing or there are no
        // accounts, so the adapter always gets a list.
        String[] emailAccounts = null;

        // list all email accounts registered on the device
        if (PermissionUtils.hasPermission(getContext(), Manifest.permission.GET_ACCOUNTS)) {
            Set<String> emails = App.getAuthenticator().getEmails();
            if (emails.size() > 0) {
                emailAccounts = emails.toArray(new String[emails.size()]);
            }
        }

        if (emailAccounts == null) {
            emailAccounts = new String[0];
        }

        // set the email accounts into the autocomplete list
        emailEditText.setCompletionAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, emailAccounts));
    }

    private void onEmailTextChanged(CharSequence s) {
        // check if we're typing the domain of an email
        String[] email = TextUtils.split(s.toString(), "@");
        if (email.length == 2 && email[1].length() > 0) {
            // The suggestions are built once, when the first domain character is typed, from the
            // local part at that moment; they are not rebuilt as the domain grows.
            if (isEmailAutocompleteLocalList) {
                isEmailAutocompleteLocalList = false;

                // build completions from the list of default email domains
                String[] list = new String[EmailDomains.LIST.length];
                for (int i = 0; i < list.length; i++) {
                    list[i] = email[0] + "@" + EmailDomains.LIST[i];
                }

                emailEditText.setCompletionAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, list));
            }
        } else if (!isEmailAutocompleteLocalList) {
            // we're not typing a domain anymore, revert to the list of email accounts
            isEmailAutocompleteLocalList = true;
            // Restores the device accounts list, for example after the domain part was deleted.
            fillAutocompleteListWithEmailAccounts();
        }
    }

    /*
        Inner classes
        ---------------------------------------------------------------------------------------------
    */
    private class FieldTextWatcher extends ClearErrorTextWatcher {

        FieldTextWatcher(StickyTextInputLayout editText) {
            super(editText);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The base watcher's handling runs before the form hook.
            super.onTextChanged(s, start, before, count);
            onAnyTextChanged();
        }
    }

    private class EmailTextWatcher extends ClearErrorTextWatcher {

        EmailTextWatcher(StickyTextInputLayout editText) {
            super(editText);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
            onAnyTextChanged();
            // Email changes also switch the completion list, after the shared hook has run.
            onEmailTextChanged(s);
        }
    }

}
