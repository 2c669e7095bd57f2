/*
 * Shows and edits the account settings of the single user whose id arrives in the fragment
 * arguments. A loader fetches that user, caches it, and hands it to a presenter that renders the
 * view and reports taps back through listener methods. Each edit tap opens a dialog that targets
 * this fragment with its own request code. onActivityResult routes the dialog result to a
 * validator, which enqueues a REST request whose weakly held callback updates the dialog. Logout
 * confirms, shows progress and restarts at the splash screen. Changing the measurement unit stores
 * a preference and notifies observers of every registered entity.
 */
package io.moj.mobile.android.motion.ui.settings.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.values.Email;
import io.moj.java.sdk.model.values.PhoneNumber;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.MeasurementUnit;
import io.moj.mobile.android.motion.task.LogoutTask;
import io.moj.mobile.android.motion.ui.payment.payment_list.PaymentActivity;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment;
import io.moj.mobile.android.motion.ui.sms.SmsVerificationActivity;
import io.moj.mobile.android.motion.ui.splash.SplashActivity;
import io.moj.mobile.android.motion.util.ErrorUtils;
import io.moj.mobile.android.motion.util.IntentUtils;
import io.moj.mobile.android.motion.util.PhoneUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.UserUtils;
import io.moj.mobile.android.motion.util.ValidationUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.Collection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsAccountFragment extends SettingsFragment implements SettingsAccountPresenter.OnSettingsChangedListener, UnitSelectorDialogFragment.OnUnitSelectListener {
    private static final String TAG = SettingsAccountFragment.class.getSimpleName();

    /**
     * Id of the single loader this fragment starts; it must stay unique within this fragment's
     * LoaderManager.
     */
    private static final int LOADER_ID_USER = 0;

    /**
     * Request codes tell onActivityResult which dialog produced a result, so they must differ from
     * one another.
     */
    private static final int REQUEST_CODE_LOGOUT = 0;
    private static final int REQUEST_CODE_EDIT_NAME = 1;
    private static final int REQUEST_CODE_EDIT_EMAIL = 2;
    private static final int REQUEST_CODE_EDIT_PHONE = 3;

    private static final String TAG_DIALOG_LOGOUT = "TAG_DIALOG_LOGOUT";

    /**
     * Bundle key shared by newArguments and onCreate; onCreate reads the user id back under this
     * same key.
     */
    private static final String ARG_USER_ID = "ARG_USER_ID";

    /**
     * Created in onCreateView and bound to that view, so it is null until the view exists and is
     * replaced whenever the view is recreated.
     */
    private SettingsAccountPresenter presenter;
    private String userId;
    /**
     * Latest user delivered by the loader; null until the first load finishes. The email and phone
     * flows read it to find old addresses and duplicate numbers.
     */
    private User user;

    public static SettingsAccountFragment newInstance(String userId) {
        Bundle args = newArguments(userId);
        SettingsAccountFragment fragment = new SettingsAccountFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the argument bundle separately so callers can supply the arguments without going
     * through newInstance.
     */
    public static Bundle newArguments(String userId) {
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments built by newArguments; getArguments() returns null for a fragment
        // created without them, and this line would then throw.
        userId = getArguments().getString(ARG_USER_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_account, container, false);
        // The presenter reports taps through the listener set on the next line, so every
        // on...Clicked method below runs because of it.
        presenter = new SettingsAccountPresenter(root);
        presenter.setOnSettingsChangedListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here rather than in onCreate so the presenter already exists when onLoadFinished
        // calls setUser. initLoader reuses an existing loader with this id, so a recreated
        // fragment reconnects to the loader instead of starting a new load.
        getLoaderManager().initLoader(LOADER_ID_USER, null, userLoaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reattach an open edit dialog to this fragment as its target
        EditTextDialogFragment fragment = (EditTextDialogFragment) getDialogHelper().getDialog(EditTextDialogFragment.TAG);
        if (fragment != null) {
            // Keeps the dialog's own request code, so its result still lands in the matching case
            // of onActivityResult after the fragment has been recreated.
            fragment.setTargetFragment(this, fragment.getTargetRequestCode());
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_account_title;
    }

    @Override
    public Screen getScreen() {
        return Screen.SETTINGS_ACCOUNT;
    }

    //region Loaders

    private LoaderManager.LoaderCallbacks<User> userLoaderCallbacks = new LoaderManager.LoaderCallbacks<User>() {
        @Override
        public Loader<User> onCreateLoader(int id, Bundle args) {
            // Loads the User entity with the id taken from the arguments.
            return new EntityLoader<>(getContext(), User.class, userId);
        }

        @Override
        public void onLoadFinished(Loader<User> loader, User data) {
            // Cached before rendering so that later dialog results compare against the same data
            // the screen shows.
            user = data;
            presenter.setUser(data);
        }

        @Override
        public void onLoaderReset(Loader<User> loader) {
            // no-op
        }
    };

    //endregion

    //region Callbacks - Name

    @Override
    public void onNameClicked(User user) {
        trackEvent(Event.SETTINGS_ACCOUNT_TAP_NAME);
        // autoDismiss(false) keeps the dialog open after Save, which lets setEditDialogError show
        // validation or server errors in it; only the success callback closes it. A null user
        // prefills an empty field.
        new EditTextDialogFragment.Builder(getContext())
                .title(R.string.settings_account_dialog_title_name)
                .text(user == null ? "" : UserUtils.getName(user))
                .positiveButton(R.string.save)
                .negativeButton(R.string.cancel)
                .autoDismiss(false)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .target(this, REQUEST_CODE_EDIT_NAME)
                .show(getFragmentManager(), EditTextDialogFragment.TAG);
    }

    /**
     * Splits at the first space: "Ada  Lovelace King" gives first name "Ada" and last name
     * "Lovelace King", because the remainder " Lovelace King" is trimmed. A single word such as
     * "Ada" gives first "Ada" and last "".
     */
    public void onNameUpdated(String result) {
        String name = result.trim();

        // Do not update if the name is empty
        if (TextUtils.isEmpty(name)) {
            getDialogHelper().setEditDialogError(R.string.settings_account_dialog_empty_name);
            return;
        } else {
            // A fresh User carrying only the two name fields is sent, not the cached user. Both
            // fields start as "" so a single-word name sends an empty last name instead of leaving
            // it unset.
            User user = new User();
            user.setFirstName("");
            user.setLastName("");

            int splitIndex = name.indexOf(" ");
            if (splitIndex > -1) {
                user.setFirstName(name.substring(0, splitIndex));
                user.setLastName(name.substring(splitIndex + 1, name.length()).trim());
            } else {
                user.setFirstName(name);
            }

            // Send the updated name; the response is persisted and handled by a callback that tracks analytics
            Request<User> request = new Request<>(App.getMojioClient().rest().updateUser(userId, user))
                    .withCallback(DataPersistingCallback.wrap(new UpdateNameCallback(this)))
                    .withMessage(getString(R.string.settings_account_dialog_message_updating));
            // Enqueued through the request helper, which shows the progress message set above;
            // each callback below dismisses that progress first.
            getRequestHelper().enqueue(request);
        }
    }

    /**
     * Static, holding the fragment only weakly, so a pending request does not keep the fragment
     * alive; if it has been collected, the response is ignored.
     */
    private static class UpdateNameCallback implements Callback<User> {
        private WeakReference<SettingsAccountFragment> parentRef;

        UpdateNameCallback(SettingsAccountFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<User> call, Response<User> response) {
            SettingsAccountFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().dismissProgress();
                if (response.isSuccessful()) {
                    parent.trackEvent(Event.SETTINGS_ACCOUNT_NAME_SUCCESS);
                    parent.getDialogHelper().dismiss(EditTextDialogFragment.TAG);
                } else {
                    parent.trackEvent(Event.SETTINGS_ACCOUNT_NAME_FAILURE);
                    // On a server error the edit dialog stays open with the error text, so the
                    // user can correct the input and save again.
                    parent.getDialogHelper().setEditDialogError(ErrorUtils.getErrorResId(App.getGson(), response, R.string.error_unknown));

                }
            }
        }

        @Override
        public void onFailure(Call<User> call, Throwable t) {
            SettingsAccountFragment parent = parentRef.get();
            if (parent != null) {
                // The boolean flags whether the failure was a socket timeout. The edit dialog is
                // not dismissed here.
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    //endregion

    //region Callbacks - Email

    @Override
    public void onEmailClicked(User user) {
        trackEvent(Event.SETTINGS_ACCOUNT_TAP_EMAIL);
        new EditTextDialogFragment.Builder(getContext())
                .title(R.string.settings_account_dialog_title_email)
                .text(user == null ? "" : UserUtils.getDefaultEmail(user))
                .positiveButton(R.string.save)
                .negativeButton(R.string.cancel)
                .autoDismiss(false)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .target(this, REQUEST_CODE_EDIT_EMAIL)
                .show(getFragmentManager(), EditTextDialogFragment.TAG);
    }

    /**
     * Validates the trimmed address; an invalid one sets an error in the open dialog and sends
     * nothing.
     */
    private void onEmailUpdated(String email) {
        String address = email.trim();

        if (!ValidationUtils.isEmailValid(address)) {
            getDialogHelper().setEditDialogError(R.string.sign_up_error_invalid_email);
        } else {
            Request<Email> request = new Request<>(App.getMojioClient().rest().updateEmail(userId, address))
                    .withCallback(DataPersistingCallback.wrap(new UpdateEmailCallback(this, user)))
                    .withMessage(getString(R.string.settings_account_dialog_message_updating));
            getRequestHelper().enqueue(request);
        }
    }

    /**
     * Besides reporting the update, on success it removes the user's other addresses. It keeps a
     * weak fragment reference and a strong reference to that user snapshot.
     */
    private static class UpdateEmailCallback implements Callback<Email> {
        private WeakReference<SettingsAccountFragment> parentRef;
        private User user;

        UpdateEmailCallback(SettingsAccountFragment parent, User user) {
            parentRef = new WeakReference<>(parent);
            this.user = user;
        }

        @Override
        public void onResponse(Call<Email> call, Response<Email> response) {
            SettingsAccountFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().dismissProgress();
                if (response.isSuccessful()) {
                    parent.trackEvent(Event.SETTINGS_ACCOUNT_EMAIL_SUCCESS);
                    parent.getDialogHelper().dismiss(EditTextDialogFragment.TAG);

                    // Delete all emails except the updated one
                    String address = response.body() != null ? response.body().getAddress() : null;
                    if (user != null && user.getEmails() != null) {
                        for (Email email : user.getEmails()) {
                            if (email != null && email.getAddress() != null && !email.getAddress().equals(address)) {
                                // One delete request per stale address, each with its own
                                // callback. For stored a@x and b@x updated to b@x, only a@x is
                                // deleted. These calls bypass the request helper, so no progress
                                // dialog is shown for them.
                                App.getMojioClient().rest().deleteEmail(user.getId(), email.getAddress())
                                        .enqueue(new DeleteEmailCallback(parent, user.getId()));
                            }
                        }
                    }
                } else {
                    parent.trackEvent(Event.SETTINGS_ACCOUNT_EMAIL_FAILURE);
                    parent.getDialogHelper().setEditDialogError(ErrorUtils.getErrorResId(App.getGson(), response, R.string.error_unknown));
                }
            }
        }

        @Override
        public void onFailure(Call<Email> call, Throwable t) {
            SettingsAccountFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Refetches the user after each delete, whether it succeeded or failed, so deleting N
     * addresses triggers N refetches. It does nothing once the fragment is gone or no user id was
     * given.
     */
    private static class DeleteEmailCallback implements Callback<MessageResponse> {
        private WeakReference<SettingsAccountFragment> parentRef;
        private String userId;

        DeleteEmailCallback(SettingsAccountFragment parent, String userId) {
            parentRef = new WeakReference<>(parent);
            this.userId = userId;
        }

        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            syncUser();
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            syncUser();
        }

        private void syncUser() {
            SettingsAccountFragment parent = parentRef.get();
            if (parent != null && userId != null) {
                // DataPersistingCallback with no wrapped callback only persists the fetched user;
                // nothing else reads the response here.
                App.getMojioClient().rest().getUser(userId).enqueue(new DataPersistingCallback<>());
            }
        }
    }

    //endregion

    //region Callbacks - Phone

    @Override
    public void onPhoneClicked(User user) {
        trackEvent(Event.SETTINGS_ACCOUNT_TAP_PHONE);
        // Unlike name and email, the phone dialog starts empty rather than showing a stored
        // number.
        new EditTextDialogFragment.Builder(getContext())
                .title(R.string.add_update_phone_update_phone)
                .text("")
                .description(R.string.phone_footer)
                .positiveButton(R.string.confirm)
                .negativeButton(R.string.cancel)
                .autoDismiss(false)
                .inputType(InputType.TYPE_CLASS_PHONE)
                .target(this, REQUEST_CODE_EDIT_PHONE)
                .show(getFragmentManager(), EditTextDialogFragment.TAG);
    }

    @Override
    public void onEmergencyContactsClicked() {
        trackEvent(Event.SETTINGS_ACCOUNT_TAP_SOS);
        // Navigation to emergency contacts is left to the hosting settings activity.
        getSettingsActivity().onSosSelected();
    }

    @Override
    public void onDeleteAccountClicked() {
        getSettingsActivity().onDeleteAccountSelected();
    }

    private void onPhoneUpdated(String phoneNumber) {
        // Formatted before validation and before the duplicate check, so both work on the same
        // server format that is sent.
        String formatted = PhoneUtils.formatServer(phoneNumber.trim());

        // A non-null result is the error message to show in the dialog; null means the number
        // passed validation.
        String validatePhone = ValidationUtils.validatePhoneNumber(getContext(), formatted);
        if (validatePhone != null) {
            getDialogHelper().setEditDialogError(validatePhone);
        } else {

            // Do not update if it is the same phone number
            if (user != null && user.getPhoneNumbers() != null){
                // Compares case-insensitively against every stored number; a match shows an error
                // and returns before any request is sent.
                for (io.moj.java.sdk.model.values.PhoneNumber number : user.getPhoneNumbers()){
                    if (!SanityUtils.isNull(number) && number.getPhoneNumber().equalsIgnoreCase(formatted)){
                        getDialogHelper().setEditDialogError(R.string.add_update_phone_same_number_error);
                        return;
                    }
                }
            }

            // Sent through the request helper with the updating message, like the name and email
            // changes.
            Request<PhoneNumber> request = new Request<>(App.getMojioClient().rest().addUpdatePhone(userId, formatted, true))
                .withCallback(DataPersistingCallback.wrap(new UpdatePhoneCallback(this)))
                .withMessage(getString(R.string.settings_account_dialog_message_updating));
            getRequestHelper().enqueue(request);
        }
    }

    private static class UpdatePhoneCallback implements Callback<PhoneNumber> {
        private WeakReference<SettingsAccountFragment> parentRef;

        UpdatePhoneCallback(SettingsAccountFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<PhoneNumber> call, Response<PhoneNumber> response) {
            SettingsAccountFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().dismissProgress();
                if (response.isSuccessful()) {
                    parent.trackEvent(Event.SETTINGS_ACCOUNT_PHONE_SUCCESS);
                    parent.getDialogHelper().dismiss(EditTextDialogFragment.TAG);
                    // On success the dialog closes and SMS verification opens for the number the
                    // server returned, or for null when the body is empty.
                    parent.onUnverifiedPhoneAdded(response.body() != null ? response.body().getPhoneNumber() : null);
                } else {
                    parent.trackEvent(Event.SETTINGS_ACCOUNT_PHONE_FAILURE);
                    parent.getDialogHelper().setEditDialogError(ErrorUtils.getErrorResId(App.getGson(), response, R.string.error_unknown));
                }
            }
        }

        @Override
        public void onFailure(Call<PhoneNumber> call, Throwable t) {
            SettingsAccountFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    //endregion

    private void onUnverifiedPhoneAdded(String newPhoneNumber) {
        // Passes this fragment's user id with the number so the verification screen acts on the
        // same account.
        startActivity(SmsVerificationActivity.newIntent(getContext(), userId, newPhoneNumber, false));
    }

    @Override
    public void onExportTripsClicked(User user) {
        trackEvent(Event.SETTINGS_ACCOUNT_TAP_EXPORT_TRIP);
        getSettingsActivity().onExportTripSelected();
    }

    @Override
    public void onLogout(User user) {
        trackEvent(Event.SETTINGS_ACCOUNT_TAP_LOGOUT);
        // The user's choice comes back through onActivityResult under REQUEST_CODE_LOGOUT;
        // cancelable(true) lets the dialog be dismissed without choosing.
        new AlertDialogFragment.Builder(getContext())
                .title(R.string.settings_account_dialog_title_logout)
                .message(R.string.settings_account_dialog_message_logout)
                .cancelable(true)
                .positiveButton(R.string.settings_account_dialog_button_positive_logout)
                .negativeButton(R.string.cancel)
                .target(this, REQUEST_CODE_LOGOUT)
                .show(getFragmentManager(), TAG_DIALOG_LOGOUT);
    }

    /**
     * Runs after App.logout completes. It starts the splash screen with the flags added by
     * IntentUtils.addClearBackstackFlags, and does nothing if the fragment has been collected.
     */
    private static class LogoutCallback implements LogoutTask.Callback {
        private WeakReference<SettingsAccountFragment> parentRef;

        LogoutCallback(SettingsAccountFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onLogout() {
            SettingsAccountFragment parent = parentRef.get();
            if (parent != null) {
                parent.trackEvent(Event.SETTINGS_ACCOUNT_LOGOUT_SUCCESS);
                Intent intent = SplashActivity.newIntent(parent.getContext());
                parent.startActivity(IntentUtils.addClearBackstackFlags(intent));
            }
        }
    }

    @Override
    public void onPaymentClicked() {
        trackEvent(Event.SETTINGS_ACCOUNT_TAP_PAYMENT);
        // Opens the payment screen directly from this fragment instead of delegating to the
        // settings activity.
        startActivity(PaymentActivity.newIntent(getContext(), false));
    }

    //region Activity Result

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code not listed here is ignored after the superclass has handled it.
        switch (requestCode) {
            case REQUEST_CODE_LOGOUT:
                if (resultCode == Activity.RESULT_OK) {
                    trackEvent(Event.SETTINGS_ACCOUNT_LOGOUT_TAP_LOGOUT);
                    // Not cancelable, so the user cannot leave it while App.logout runs; it is
                    // shown before logout starts.
                    new ProgressDialogFragment.Builder(getContext())
                            .cancelable(false)
                            .message(R.string.settings_account_dialog_message_logging_out)
                            .show(getFragmentManager(), ProgressDialogFragment.TAG);
                    App.logout(new LogoutCallback(this));
                } else {
                    trackEvent(Event.SETTINGS_ACCOUNT_LOGOUT_TAP_CANCEL);
                }
                break;
            case REQUEST_CODE_EDIT_NAME:
                if (resultCode == Activity.RESULT_OK) {
                    trackEvent(Event.SETTINGS_ACCOUNT_NAME_TAP_SAVE);
                    // Reads the text the edit dialog returns under the "RESULT_TEXT" key; the
                    // three edit cases all expect a non-null data intent on RESULT_OK.
                    onNameUpdated(data.getStringExtra("RESULT_TEXT"));
                } else {
                    trackEvent(Event.SETTINGS_ACCOUNT_NAME_TAP_CANCEL);
                }
                break;
            case REQUEST_CODE_EDIT_EMAIL:
                if (resultCode == Activity.RESULT_OK) {
                    trackEvent(Event.SETTINGS_ACCOUNT_EMAIL_TAP_SAVE);
                    onEmailUpdated(data.getStringExtra("RESULT_TEXT"));
                } else {
                    trackEvent(Event.SETTINGS_ACCOUNT_EMAIL_TAP_CANCEL);
                }
                break;
            case REQUEST_CODE_EDIT_PHONE:
                if (resultCode == Activity.RESULT_OK) {
                    trackEvent(Event.SETTINGS_ACCOUNT_PHONE_TAP_SAVE);
                    onPhoneUpdated(data.getStringExtra("RESULT_TEXT"));
                } else {
                    trackEvent(Event.SETTINGS_ACCOUNT_PHONE_TAP_CANCEL);
                }
                break;
        }
    }

    @Override
    public void onMetricsClicked() {
        trackEvent(Event.SETTINGS_GENERAL_TAP_UNITS);

        // The stored preference key is turned back into a MeasurementUnit, so the selector opens
        // with the current choice.
        MeasurementUnit unit = MeasurementUnit.fromKey(Preference.MEASUREMENT_UNIT.getValue(getContext()));
        UnitSelectorDialogFragment frag = UnitSelectorDialogFragment.newInstance(unit);
        // The selection comes back through onUnitSelected on this listener, not through
        // onActivityResult.
        frag.setListener(this);
        frag.show(getFragmentManager(), UnitSelectorDialogFragment.TAG);
    }

    @Override
    public void onUnitSelected(MeasurementUnit unit) {
        String unitName = unit.getKey();
        // Stores the unit's key, the same form that fromKey reads back in onMetricsClicked.
        Preference.MEASUREMENT_UNIT.setValue(getContext(), unitName);

        // Notifying the content URI of each registered entity tells observers of those URIs that
        // data changed, so they can reload and show values in the new unit.
        Collection<Class<?>> schema = App.getDataManager().getRegisteredEntities();
        for (Class<?> model : schema) {
            getContext().getContentResolver().notifyChange(ContentUri.forEntity(model), null);
        }

        // Updates this screen's own unit display directly.
        presenter.setMeasurementUnit(unit);
    }

    //endregion
}
