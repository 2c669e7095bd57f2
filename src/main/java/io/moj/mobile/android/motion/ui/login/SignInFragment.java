/*
 * Runs the sign-in form, which lets a user log in with a phone number or an email address plus a
 * password. The form's mode is not stored in a field: it is read from whether the phone input is
 * visible, saved across recreation, and flipped by the toggle link (behind a circular reveal on
 * Lollipop and later). A sign-in tap validates the input, then login shows a progress dialog aimed
 * back at this fragment and enqueues the client login call. LoginCallback holds the fragment
 * weakly and sends each response to the success, failure or maintenance path. The canceled flag is
 * cleared when a login starts, set from onActivityResult, and checked when a successful response
 * arrives.
 */
package io.moj.mobile.android.motion.ui.login;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.User;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.model.IdentityError;
import io.moj.mobile.android.motion.data.model.ModelStateError;
import io.moj.mobile.android.motion.ui.shared.NoUnderlineURLSpan;
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment;
import io.moj.mobile.android.motion.util.ColorUtils;
import io.moj.mobile.android.motion.util.PhoneUtils;
import io.moj.mobile.android.motion.util.ValidationUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInFragment extends LoginFormFragment implements View.OnClickListener {
    private static final String TAG = SignInFragment.class.getSimpleName();

    /**
     * Request code given to the progress dialog as its target, so onActivityResult can tell that
     * dialog's result apart from others.
     */
    private static final int REQUEST_CODE_LOGGING_IN = 0;

    /**
     * Bundle key for the current mode; when the key is absent getBoolean defaults to true, which
     * keeps phone mode.
     */
    private static final String EXTRA_PHONE_LOGIN = "EXTRA_PHONE_LOGIN";

    private View root;

    private Button loginButton;

    /**
     * Set when the progress dialog reports RESULT_CANCELED and reset at the start of every login;
     * a successful response that arrives after a cancel is dropped instead of signing the user in.
     */
    private boolean canceled = false;

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    /**
     * Inflates the form, routes the sign-in button and forgot-password text to onClick, and builds
     * both link texts in the theme's link color; the toggle starts out offering email, matching
     * the phone-first default.
     */
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_sign_in, container, false);

        loginButton = (Button)root.findViewById(R.id.btn_sign_in);
        loginButton.setOnClickListener(this);

        root.findViewById(R.id.txt_forgot_password).setOnClickListener(this);
        createSpannable(this,
                (TextView)root.findViewById(R.id.txt_forgot_password),
                getString(R.string.sign_in_forgot_password),
                getString(R.string.sign_in_click_here),
                ColorUtils.resolveAttributeToColor(getContext(), R.attr.textLinkColor));
        createSpannable(this,
                (TextView)root.findViewById(R.id.txt_toggle),
                getString(R.string.or),
                getString(R.string.sign_in_with_email),
                ColorUtils.resolveAttributeToColor(getContext(), R.attr.textLinkColor));
        return root;
    }

    /**
     * Joins the two strings with a space, for example "or" and the email-login text, then makes
     * only the second part clickable through NoUnderlineURLSpan.
     */
    private void createSpannable(View.OnClickListener clickListener,
                                 TextView textView,
                                 String str1,
                                 String str2,
                                 @ColorInt int color) {
        String fullStr = String.format("%s %s", str1, str2);
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(fullStr);

        try {
            NoUnderlineURLSpan span = NoUnderlineURLSpan.link(spannable, str2, color, clickListener);
            textView.setText(spannable);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            // The text is set before this check, so the fallback below overwrites it with the
            // plain joined string.
            if (span == null) {
                throw new IllegalStateException("Could not link '" + str2 + "'");
            }
        }
        catch (IllegalStateException e) {
            // the clickable text could not be found in the full text,
            // which should generally only happen due to a missing translation
            Log.e(TAG, "Could not link legal footer - this is likely due to a missing translation", e);

            // fallback and just display the text without a link
            textView.setText(fullStr);
            // The fallback makes the whole TextView clickable instead; onClick still dispatches on
            // the view id, so forgot-password and toggle keep working without the span.
            textView.setOnClickListener(this);
        }
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Email mode is restored only when a saved flag is present and explicitly false; a first
        // launch or a saved true stays in phone mode.
        if (savedInstanceState != null && !savedInstanceState.getBoolean(EXTRA_PHONE_LOGIN, true)) {
            switchLogin(false);
        }

        // The keyboard is requested for the phone field's edit text whichever mode was restored.
        ViewUtils.showSoftKeyboard(phoneEditText.getEditText());
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_forgot_password:
                // The event is picked from the mode at tap time, before the keyboard closes and
                // the activity leaves for the forgot-password flow.
                Event targetEvent = isPhoneLogin() ? Event.LOGIN_PHONE_TAP_FORGOT_PASSWORD : Event.LOGIN_EMAIL_TAP_FORGOT_PASSWORD;
                trackEvent(targetEvent);

                ViewUtils.closeSoftKeyboard(phoneEditText.getEditText());
                getLoginActivity().onStartForgotPassword();
                break;
            case R.id.btn_sign_in:
                if (isPhoneLogin()) {
                    trackEvent(Event.LOGIN_PHONE_TAP_SIGN_IN);
                }
                else {
                    trackEvent(Event.LOGIN_EMAIL_TAP_SIGN_IN);
                }

                String password = passwordEditText.getText().toString();
                // The password is validated on every tap, and the validation result is written
                // straight into the field's error.
                passwordEditText.setError(ValidationUtils.validatePassword(getContext(), password));

                // Errors are combined with |=, so any failing field blocks login; email mode adds
                // no identity check here, so only the password can block it.
                boolean error = passwordEditText.hasError();

                String user;
                if (isPhoneLogin()) {
                    user = phoneEditText.getText().toString().trim();
                    // The country code is prefixed to the trimmed number, and that same combined
                    // string is first validated and then reformatted by PhoneUtils.formatServer
                    // into the value sent as the user name.
                    phoneEditText.setError(ValidationUtils.validatePhoneNumber(getContext(), phoneEditText.getCountryCode() + user));
                    user = PhoneUtils.formatServer(phoneEditText.getCountryCode() + user);
                    error |= phoneEditText.hasError();
                }
                else {
                    user = emailEditText.getText().toString().trim();
                }

                if (!error) {
                    login(user, password, isPhoneLogin());
                }

                break;
            case R.id.txt_toggle:
                // On API 21 and later the overlay grows from the bottom centre of the root, from
                // radius 0 to the root's height, and CircularRevealListener performs the switch
                // when it ends; older devices switch at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View reveal = root.findViewById(R.id.reveal);
                    Animator animator = ViewAnimationUtils.createCircularReveal(reveal,
                            (root.getRight() + root.getLeft()) / 2,
                            root.getBottom(),
                            0,
                            root.getHeight());
                    animator.addListener(new CircularRevealListener(this));
                    animator.start();
                }
                else {
                    switchLogin(!isPhoneLogin());
                }

                break;
            default:
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_LOGGING_IN:
                // Only a cancel result is recorded; any other result for this request code is
                // ignored.
                if (resultCode == Activity.RESULT_CANCELED) {
                    canceled = true;
                    Log.d(TAG, "Login canceled");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the visible mode so onViewCreated can put back email mode after recreation.
        outState.putBoolean(EXTRA_PHONE_LOGIN, isPhoneLogin());
    }

    /**
     * The analytics screen follows the current mode, so it changes once the toggle has run.
     */
    public Screen getScreen() {
        return isPhoneLogin() ? Screen.LOGIN_PHONE : Screen.LOGIN_EMAIL;
    }

    /**
     * On each edit the button is enabled only when the active identity field and the password are
     * both non-empty, and every field error is cleared so server errors from the last attempt
     * disappear.
     */
    public void onAnyTextChanged() {
        boolean identityValid;

        if (isPhoneLogin()) {
            identityValid = phoneEditText.getText().length() > 0;
        }
        else {
            identityValid = emailEditText.getText().length() > 0;
        }

        loginButton.setEnabled(identityValid && passwordEditText.getText().length() > 0);
        phoneEditText.setError(null);
        emailEditText.setError(null);
        passwordEditText.setError(false);
    }

    protected boolean isSubmitButtonEnabled() {
        return loginButton.isEnabled();
    }

    /**
     * Goes through performClick, so keyboard submission takes the same tracking and validation
     * path as a tap.
     */
    public void submit() {
        loginButton.performClick();
    }

    protected void onCountryCodeClicked() {
        // Passes null to trackEvent when the control belongs to the other mode; the email,
        // password and show/hide handlers below choose their event the same way.
        Event target = isPhoneLogin() ? Event.LOGIN_PHONE_TAP_COUNTRY_SELECTOR : null;
        trackEvent(target);
    }

    protected void onPhoneEditTextClicked() {
        Event target = isPhoneLogin() ? Event.LOGIN_PHONE_TAP_PHONE : null;
        trackEvent(target);
    }

    protected void onEmailEditTextClicked() {
        Event target = isPhoneLogin() ? null : Event.LOGIN_EMAIL_TAP_EMAIL;
        trackEvent(target);
    }

    protected void onPasswordEditTextClicked() {
        Event target = isPhoneLogin() ? Event.LOGIN_PHONE_TAP_PASSWORD : Event.LOGIN_EMAIL_TAP_PASSWORD;
        trackEvent(target);
    }

    protected void onShowPasswordClicked() {
        Event target = isPhoneLogin() ? Event.LOGIN_PHONE_TAP_PASSWORD_SHOW : Event.LOGIN_EMAIL_TAP_PASSWORD_SHOW;
        trackEvent(target);
    }

    protected void onHidePasswordClicked() {
        Event target = isPhoneLogin() ? Event.LOGIN_PHONE_TAP_PASSWORD_HIDE : Event.LOGIN_EMAIL_TAP_PASSWORD_HIDE;
        trackEvent(target);
    }

    /**
     * Tracks the mode-specific success event and hands control to the login activity.
     */
    private void onAuthenticationSuccess() {
        Event target = isPhoneLogin() ? Event.LOGIN_PHONE_REQUEST_SUCCESS : Event.LOGIN_EMAIL_REQUEST_SUCCESS;
        trackEvent(target);

        getLoginActivity().onSuccess();
    }

    /**
     * Picks the message shown under the identity field: a 403 always gets the invalid-credentials
     * text, otherwise a parsed server message, otherwise the generic phone or email error.
     */
    private void onAuthenticationFailure(Response<User> response) {
        getDialogHelper().dismissProgress();

        String tenantError;

        if (response.code() == 403)
            tenantError = getString(R.string.reg_error_invalid_credentials);
        else
            tenantError = null;

        // always attempt to show specific identity errors
        String identityError = extractIdentityError(response);

        // A 403 message wins over any parsed identity message, though the body is still parsed
        // first.
        String overridingError;
        if (tenantError != null)
            overridingError = tenantError;
        else
            overridingError = identityError;

        if (isPhoneLogin()) {
            trackEvent(Event.LOGIN_PHONE_ERROR_INVALID_PHONE);

            if (overridingError == null)
                overridingError = getString(R.string.sign_in_error_phone);

            phoneEditText.setError(overridingError);
        }
        else {
            trackEvent(Event.LOGIN_EMAIL_ERROR_INVALID_EMAIL);

            if (overridingError == null)
                overridingError = getString(R.string.sign_in_error_email);

            emailEditText.setError(overridingError);
        }

        // The password field is flagged with the boolean form of setError alongside the identity
        // field's message.
        passwordEditText.setError(true);
    }

    private boolean isLoginCanceled() {
        return canceled;
    }

    /**
     * Visibility is the single source of the mode; switchLogin changes it, and onClick, tracking
     * and saved state all read it here.
     */
    private boolean isPhoneLogin() {
        return phoneEditText.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows one identity field and hides the other, clears the password, focuses the new field,
     * and relabels the toggle to offer the mode not now shown.
     */
    private void switchLogin(boolean phoneLogin) {
        phoneEditText.setVisibility(phoneLogin ? View.VISIBLE : View.GONE);
        emailEditText.setVisibility(!phoneLogin ? View.VISIBLE : View.GONE);
        passwordEditText.setText(null);

        (phoneLogin ? phoneEditText : emailEditText).requestEditTextFocus();

        createSpannable(this,
                (TextView)root.findViewById(R.id.txt_toggle),
                getString(R.string.or),
                getString(phoneLogin ? R.string.sign_in_with_email : R.string.sign_in_with_phone),
                ColorUtils.resolveAttributeToColor(getContext(), R.attr.textLinkColor));
    }

    /**
     * Drives the toggle overlay: it shows the reveal view when the circle starts, switches the
     * mode when it ends, then fades the overlay out. It holds the fragment weakly so a running
     * animation does not keep it alive.
     */
    private static class CircularRevealListener implements Animator.AnimatorListener {
        private WeakReference<SignInFragment> parentRef;

        private Animation fadeAnimation;

        CircularRevealListener(SignInFragment parent) {
            parentRef = new WeakReference<>(parent);
            // The fade animation is loaded at construction from the parent's context while the
            // fragment is still reachable.
            fadeAnimation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.fade_out);
        }

        public void onAnimationStart(Animator animation) {
            View reveal = getRevealView(null);
            if (reveal != null)
                reveal.setVisibility(View.VISIBLE);
        }

        /**
         * The mode is switched while the overlay covers the form, so the swap of fields and text
         * stays hidden until the fade-out.
         */
        public void onAnimationEnd(Animator animation) {
            final SignInFragment parent = parentRef.get();
            if (parent == null)
                return;

            final View reveal = getRevealView(parent);

            parent.switchLogin(!parent.isPhoneLogin());

            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // The fragment is looked up again here because it may be gone by the time the
                    // fade ends.
                    View reveal = getRevealView(null);
                    if (reveal != null)
                        reveal.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            reveal.startAnimation(fadeAnimation);
        }

        public void onAnimationCancel(Animator animation) {
        }

        public void onAnimationRepeat(Animator animation) {
        }

        /**
         * A null argument falls back to the weak reference; once the fragment has been collected
         * it returns null, and the callers that pass null check for it.
         */
        View getRevealView(SignInFragment parent) {
            if (parent == null)
                parent = parentRef.get();

            return parent == null ? null : parent.root.findViewById(R.id.reveal);
        }
    }

    private void login(String user, String password, boolean isPhone) {
        // Cleared before the dialog opens, so a cancel from an earlier attempt cannot drop this
        // one.
        canceled = false;

        ProgressDialogFragment.Builder progress = new ProgressDialogFragment.Builder(getContext());
        progress.message(R.string.sign_in_dialog_signing_in_message)
                .cancelable(false)
                .target(this, REQUEST_CODE_LOGGING_IN)
                .show(getFragmentManager(), ProgressDialogFragment.TAG);

        // The phone number is passed along only in phone mode; email logins give the callback
        // null.
        String phone;
        if (isPhone) {
            phone = user;
        }
        else {
            phone = null;
        }

        // The call runs asynchronously; DataPersistingCallback wraps LoginCallback, which receives
        // the response later and may find the fragment gone or paused.
        App.getMojioClient()
                .login(user, password)
                .enqueue(DataPersistingCallback.wrap(new LoginCallback(this, phone)));
    }

    /**
     * Reads the error body, parses it as an IdentityError and maps its description to a
     * ModelStateError string resource. It returns null when the body cannot be read or parsed, has
     * no description, or maps to no known error.
     */
    private String extractIdentityError(Response<User> response) {
        String errorBody = null;

        try {
            // string() consumes the response body, so the body is read only here and the parsed
            // result is passed on.
            String errorBodyStr = response.errorBody().string();

            IdentityError error = App.getGson().fromJson(errorBodyStr, IdentityError.class);
            if (error == null || error.getErrorDescription() == null) {
                errorBody = null;
            }
            else {
                ModelStateError modelStateError = ModelStateError.fromError(error.getErrorDescription());

                int numberOfMinutesToLock = getAccountLockedTimeMinutes(error.getErrorDescription());

                if (modelStateError != null) {
                    // When the description holds exactly one number, such as 15, the message is
                    // formatted with it through getString(resId, 15); otherwise the resource is
                    // used unformatted.
                    if (numberOfMinutesToLock != -1) {
                        errorBody = getString(modelStateError.getResId(), numberOfMinutesToLock);
                    }
                    else {
                        errorBody = getString(modelStateError.getResId());
                    }
                }
            }
        }
        catch (IOException | JsonSyntaxException e) {
            errorBody = null;
        }

        return errorBody;
    }

    /**
     * @return The number of minutes to lock the account; or -1 if it could not be determined
     */
    private int getAccountLockedTimeMinutes(String errorDescription) {
        int numberOfMinutesToLock = -1;

        if (errorDescription != null) {

            // Collects every run of digits: "locked for 15 minutes" gives [15] and returns 15,
            // while text with two numbers or with none returns -1.
            Pattern p = Pattern.compile("\\d+");

            Matcher m = p.matcher(errorDescription);

            List<Integer> lockedTimes = new ArrayList<>();

            while (m.find()) {
                lockedTimes.add(Integer.valueOf(m.group()));
            }

            if (lockedTimes.size() == 1) {

                numberOfMinutesToLock = lockedTimes.get(0);

            }

        }

        return numberOfMinutesToLock;

    }

    /**
     * Receives the login response for a fragment that may have been destroyed or paused meanwhile,
     * holding it weakly, and keeps the phone number to store with the user.
     */
    private static class LoginCallback implements Callback<User> {
        private WeakReference<SignInFragment> parentRef;
        private String phoneNumber;

        LoginCallback(SignInFragment parent, @Nullable String phoneNumber) {
            parentRef = new WeakReference<>(parent);
            this.phoneNumber = phoneNumber;
        }

        public void onResponse(Call<User> call, Response<User> response) {
            final SignInFragment parent = parentRef.get();
            // Responses are only handled while the fragment still exists and is resumed. One
            // dropped while paused closes the progress dialog, so the form can be sent again.
            if (parent == null) {
                return;
            }
            if (!parent.isResumed()) {
                parent.getDialogHelper().dismissProgress();
                return;
            }

            // Server errors 500 and 503 are checked before success, closing the dialog and showing
            // the maintenance screen instead of a credential error.
            if (response.code() == 500 || response.code() == 503) {
                parent.getDialogHelper().dismissProgress();
                parent.getLoginActivity().onDownForMaintenance();
                return;
            }
            else if (response.isSuccessful()) {
                User user = response.body();

                // A cancel recorded while the request was in flight closes the dialog without
                // storing the user or tracking success.
                if (parent.isLoginCanceled()) {
                    parent.getDialogHelper().dismissProgress();
                }
                else {
                    // The phone number is null for email logins, so only phone logins store one
                    // with the user.
                    App.getAuthenticator().setUser(user, phoneNumber);
                    Event.login(parent.getContext(), user);
                    parent.onAuthenticationSuccess();
                }
            }
            else {
                parent.onAuthenticationFailure(response);
            }
        }

        /**
         * Network failures show the error dialog, flagging timeouts separately; unlike onResponse,
         * this path does not check whether the fragment is resumed.
         */
        public void onFailure(Call<User> call, Throwable t) {
            final SignInFragment parent = parentRef.get();
            if (parent == null) {
                return;
            }

            parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
        }
    }
}
