/*
 * Runs the startup splash screen from the Play Services check through to the first real screen. It
 * first ensures a GCM instance id exists, starting the registration service if not; that service's
 * broadcast comes back into initialize. It then fetches the user, the user's storage, the vehicles
 * and the mojios one after another, each callback starting the next request and passing the
 * earlier lists along. The path ends in a HomeActivity intent, or in the login, phone-entry or
 * SMS-verification screen. A failed request falls back to the locally stored vehicles, mojios and
 * storage through OfflineValidationTask. The exitLock flag keeps the fragment from launching two
 * child screens or finishing twice.
 */
package io.moj.mobile.android.motion.ui.splash;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.Resource;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.values.StorageEntry;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.VehiclesStorage;
import io.moj.mobile.android.motion.receiver.GcmRegistrationBroadcastReceiver;
import io.moj.mobile.android.motion.service.connection.ConnectionService;
import io.moj.mobile.android.motion.service.connection.state.ConnectionState;
import io.moj.mobile.android.motion.service.gcm.GcmRegistrationService;
import io.moj.mobile.android.motion.task.LogoutTask;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.home.HomeActivity;
import io.moj.mobile.android.motion.ui.login.LoginActivity;
import io.moj.mobile.android.motion.ui.phone.AddUpdatePhoneActivity;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.sms.SmsVerificationActivity;
import io.moj.mobile.android.motion.util.IntentUtils;
import io.moj.mobile.android.motion.util.ShowOnMapUtils;
import io.moj.mobile.android.motion.util.UnexpectedServerErrorException;
import io.moj.mobile.android.motion.util.UserUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;
import io.moj.mobile.android.motion.util.VehiclesStorageUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives GCM registration results through the shared receiver and handles button clicks from the
 * offline-access dialog built in onInsufficientDateForOfflineAccess.
 */
public class SplashFragment extends BaseFragment implements GcmRegistrationBroadcastReceiver
        .Listener, DialogInterface.OnClickListener {

    private static final String TAG = SplashFragment.class.getSimpleName();

    /**
     * onActivityResult handles the login and SMS-verification codes together and finishes the
     * activity for the no-Play-Services code; any other code goes to the base class.
     */
    private static final int REQUEST_CODE_UPDATE_PLAY_SERVICES        = 0x01;
    private static final int REQUEST_CODE_LOGIN                       = 0x02;
    private static final int REQUEST_CODE_NO_PLAY_SERVICES            = 0x03;
    private static final int REQUEST_CODE_SMS_VERIFICATION            = 0x04;
    private static final int REQUEST_CODE_INSUFFICIENT_OFFLINE_ACCESS = 0x05;

    private static final String TAG_DIALOG_GOOGLE_PLAY                  = "TAG_DIALOG_GOOGLE_PLAY";
    private static final String TAG_DIALOG_INSUFFICIENT_OFFLINE_ACCESS  = "TAG_DIALOG_INSUFFICIENT_OFFLINE_ACCESS";

    /**
     * A single static receiver shared by every SplashFragment instance; onResume registers it with
     * this fragment as listener and onPause unregisters it.
     */
    private static final GcmRegistrationBroadcastReceiver GCM_REGISTRATION_BROADCAST_RECEIVER = new
            GcmRegistrationBroadcastReceiver();

    /**
     * Carries the three lists read by OfflineValidationTask from its background thread to
     * onPostExecute on the main thread.
     */
    static class DataContainer {
        private List<Mojio> mojios;
        private List<Vehicle> vehicles;
        private List<StorageEntry> storageList;

        DataContainer(List<Mojio> mojios,
                      List<Vehicle> vehicles,
                      List<StorageEntry> storageList) {
            this.mojios = mojios;
            this.vehicles = vehicles;
            this.storageList = storageList;
        }
    }

    private SplashPresenter presenter;

    /**
     * False means free. lock() sets it before a login, phone or SMS screen is started and unlock()
     * clears it when that screen returns. onFinish also sets it and nothing here clears it
     * afterwards, so after home is launched no further child screen or second launch can happen.
     */
    private final AtomicBoolean exitLock = new AtomicBoolean();

    /**
     * Becomes true once login or SMS verification returns RESULT_OK; only the empty-state home
     * intent receives it.
     */
    private boolean firstLogin = false;

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    // ==========================================================================
    // Base lifecycle
    // ==========================================================================

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_splash, container, false);
        // The presenter wraps the inflated view and is used here only to show and hide the
        // progress bar.
        presenter = new SplashPresenter(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before initialize runs, so the broadcast from a registration
        // service that initialize starts has a listener. initialize runs on every resume,
        // including the return from a login or SMS screen.
        GCM_REGISTRATION_BROADCAST_RECEIVER.register(this, getContext());
        initialize();
    }

    @Override
    public void onPause() {
        // The receiver is unregistered before the base pause so no GCM callback reaches a paused
        // fragment through this registration.
        GCM_REGISTRATION_BROADCAST_RECEIVER.unregister(getContext());
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult()");
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
            case REQUEST_CODE_SMS_VERIFICATION:
                // A cancelled login or verification closes the splash activity instead of looping
                // back into the chain.
                if (resultCode != Activity.RESULT_OK) {
                    getActivity().finish();
                } else {
                    firstLogin = true;
                }
                // Releases the lock so the initialize that runs on the following onResume can
                // launch home or another child screen.
                unlock();
                break;
            // Result of the non-cancelable no-Play-Services dialog; the app cannot continue, so
            // the activity closes.
            case REQUEST_CODE_NO_PLAY_SERVICES:
                getActivity().finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Retry restarts the whole chain from the Play Services check rather than repeating only the
     * failed request.
     */
    @Override
    public void onRetryRequest() {
        initialize();
    }

    /**
     * Sends the task to the background and finishes the splash activity.
     */
    @Override
    public void onCancelRequest() {
        super.onCancelRequest();
        getActivity().moveTaskToBack(true);
        getActivity().finish();
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    // ==========================================================================
    // GCM broadcast callback
    // ==========================================================================

    @Override
    public void onGcmRegistrationSuccess() {
        presenter.showProgressBar();
        initialize();
    }

    @Override
    public void onGcmRegistrationFailure() {
        Log.e(TAG, "Failed to register with GCM");
        presenter.hideProgressBar();
        getDialogHelper().showError(true, false);
    }

    // ==========================================================================
    // Dialog listener
    // ==========================================================================

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Button mapping for the offline-access dialog: negative logs out and then opens login
        // through LogoutCallback, neutral behaves like cancel, and positive behaves like retry.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                App.logout(new LogoutCallback(this));
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                onCancelRequest();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                onRetryRequest();
                break;
            default:
                break;
        }
    }

    // ==========================================================================
    // Private methods
    // ==========================================================================

    private void initialize() {
        // When Play Services is missing, checkPlayServices has already shown its dialog and
        // nothing else starts here.
        if (checkPlayServices()) {
            final String instanceId = Preference.GCM_INSTANCE_ID.getValue(getContext());
            // With no stored instance id, GCM registration runs first and onGcmRegistrationSuccess
            // re-enters this method. With an id stored, the server sync starts straight away.
            if (TextUtils.isEmpty(instanceId)) {
                presenter.showProgressBar();
                getContext().startService(GcmRegistrationService.newIntent(getContext()));
            } else {
                syncUserData();
            }
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error shows the Play
     * Services error dialog; that request code falls to the base onActivityResult, and the check
     * repeats on the next onResume. Any other error shows a non-cancelable dialog aimed at this
     * fragment with REQUEST_CODE_NO_PLAY_SERVICES.
     */
    private boolean checkPlayServices() {
        boolean result = false;

        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        final int errorCode = api.isGooglePlayServicesAvailable(getContext());

        if (errorCode != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(errorCode)) {
                api.getErrorDialog(getActivity(), errorCode, REQUEST_CODE_UPDATE_PLAY_SERVICES).show();
            } else {
                Log.w(TAG, "Device is ineligible for Google Play Services");
                new AlertDialogFragment.Builder(getContext())
                        .message(R.string.dialog_no_play_services_message)
                        .positiveButton(R.string.ok)
                        .cancelable(false)
                        .target(this, REQUEST_CODE_NO_PLAY_SERVICES)
                        .show(getFragmentManager(), TAG_DIALOG_GOOGLE_PLAY);
            }
        } else {
            result = true;
        }

        return result;
    }

    private void startAppWithUser(User user) {
        // The primary user id is stored first, because syncStorage, onMojioSyncDataSuccess and the
        // offline error path all read it back.
        Preference.PRIMARY_USER.setValue(getContext(), user.getId());

        // Three outcomes: no phone number at all leads to phone entry, a verified login number
        // leads to the analytics login event and the storage sync, and anything else leads to SMS
        // verification.
        final boolean hasPhoneNumber = UserUtils.getAnyPhoneNumber(user) != null;

        if (!hasPhoneNumber) {
            startAppWithUserWithNoPhone(user);
        } else {
            final String loginPhoneNumber = App.getAuthenticator().getPhoneNumber();
            // If the authenticator holds a login phone number, that exact number must be verified
            // on the user; if it holds none, any verified number is enough. For example, login
            // number A with only number B verified fails the check and goes to SMS verification
            // for A.
            if ((loginPhoneNumber != null && UserUtils.isPhoneNumberVerified(user, loginPhoneNumber))
                    || (loginPhoneNumber == null && UserUtils.getFirstVerifiedPhoneNumber(user) != null)) {
                Event.login(getContext(), user);
                syncStorage();
            } else {
                startAppWithUserWithUnverifiedPhone(user, loginPhoneNumber);
            }
        }
    }

    /**
     * Reached only from LogoutCallback, after a logout.
     */
    private void startAppWithoutUser() {
        Log.d(TAG, "startAppWithoutUser()");
        // The lock stops a second login screen when two initializations overlap.
        if (lock()) {
            Intent intent = LoginActivity.newIntent(getActivity());
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        }
    }

    private void startAppWithUserWithNoPhone(User user) {
        Log.d(TAG, "startAppWithUserWithNoPhone()");
        if (lock()) {
            // Uses the SMS-verification request code, so the result is handled the same way:
            // non-OK finishes the activity, and OK sets firstLogin and releases the lock.
            Intent intent = AddUpdatePhoneActivity.newIntent(getContext(), user.getId(), null, true);
            startActivityForResult(intent, REQUEST_CODE_SMS_VERIFICATION);
        }
    }

    private void startAppWithUserWithUnverifiedPhone(User user, @Nullable String phoneNumber) {
        Log.d(TAG, "startAppWithUserWithUnverifiedPhone()");
        if (lock()) {
            // Verification targets the login phone number when one is known, otherwise the user's
            // last unverified number.
            final String phone = phoneNumber != null ? phoneNumber : UserUtils.getLastUnverifiedPhoneNumber(user);
            final Intent intent = SmsVerificationActivity.newIntent(getContext(), user.getId(), phone, true);
            startActivityForResult(intent, REQUEST_CODE_SMS_VERIFICATION);
        }
    }

    /**
     * First step of the online chain: GetUserCallback, startAppWithUser, syncStorage,
     * GetStorageCallback, syncVehicleData, GetVehiclesCallback, onVehicleSyncDataSuccess,
     * syncMojioData, GetMojiosCallback, and finally onMojioSyncDataSuccess.
     */
    private void syncUserData() {
        presenter.showProgressBar();

        Log.d(TAG, "Getting user from server...");

        App.getMojioClient()
                .rest()
                .getUser()
                .enqueue(DataPersistingCallback.wrap(new GetUserCallback(this)));
    }

    /**
     * Last fetch of the chain. The vehicles and storage entries from earlier steps travel inside
     * the callback, so onMojioSyncDataSuccess receives all three lists together.
     */
    private void syncMojioData(List<Vehicle> vehicles, List<StorageEntry> storageEntries) {
        presenter.showProgressBar();

        Log.d(TAG, "Getting mojios from server...");

        final Callback<ListResponse<Mojio>> callback = DataPersistingCallback.wrap(
                new GetMojiosCallback(this, vehicles, storageEntries)
        ).withDelete(Mojio.class);

        // The request is capped at the count in the mojios_to_sync integer resource.
        final Query query = new Query().top(getResources().getInteger(R.integer.mojios_to_sync));

        App.getMojioClient()
                .rest()
                .getMojios(query)
                .enqueue(callback);
    }

    /**
     * The storage entries from the previous step are handed to the callback and passed on to the
     * mojio step.
     */
    private void syncVehicleData(List<StorageEntry> storageEntries) {
        presenter.showProgressBar();

        Log.d(TAG, "Getting vehicles from server...");

        final Callback<ListResponse<Vehicle>> callback = DataPersistingCallback.wrap(
                new GetVehiclesCallback(this, storageEntries)
        ).withDelete(Vehicle.class);

        // The request is capped at the count in the vehicles_to_sync integer resource.
        final Query query = new Query().top(getResources().getInteger(R.integer.vehicles_to_sync));

        App.getMojioClient()
                .rest()
                .getVehicles(query)
                .enqueue(callback);
    }

    /**
     * Fetches the USER resource storage for the primary user id that startAppWithUser stored just
     * before; the returned entries seed syncVehicleData.
     */
    private void syncStorage() {
        presenter.showProgressBar();

        Log.d(TAG, "Getting user storage data from server...");

        final Callback<DataResponse<StorageEntry>> callback = DataPersistingCallback.wrap(
                new GetStorageCallback(this)
        ).withDelete(Storage.class);

        final String userId = Preference.PRIMARY_USER.getValue(getContext());

        App.getMojioClient()
                .storage()
                .getStorage(Resource.USER.getPath(), userId)
                .enqueue(callback);
    }

    /**
     * Called on HTTP 401 from the user, vehicle or mojio fetch; the logout ends in the login
     * screen through LogoutCallback.
     */
    private void onAuthenticationFailure() {
        App.logout(new LogoutCallback(this));
    }

    /**
     * Shared by the online mojio fetch and the offline fallback. When ShowOnMapUtils says the
     * show-on-map state needs initializing, the default vehicle list is merged into the stored
     * vehicles data and written back first; only a successful write reaches finalizeInit, through
     * StorageUpdatedCallback. Otherwise finalizeInit runs immediately.
     */
    private void onMojioSyncDataSuccess(List<Mojio> mojios,
                                        List<Vehicle> vehicles,
                                        List<StorageEntry> storageEntries) {
        final VehiclesStorage vehiclesData = VehiclesStorageUtils.fromStorageList(storageEntries);
        final boolean shouldInitializeShowOnMapState = ShowOnMapUtils.shouldInitializeShowOnMapState(
                getContext(),
                vehicles,
                vehiclesData
        );

        if (shouldInitializeShowOnMapState) {
            final String userId = Preference.PRIMARY_USER.getValue(getContext());
            final List<String> vehiclesToBeShownOnMap = ShowOnMapUtils.getDefaultVehicleListToShowOnMap(
                    getContext(),
                    vehicles
            );
            final VehiclesStorage vehiclesStorage = VehiclesStorageUtils.updateShowOnMapState(
                    vehicles,
                    vehiclesData,
                    vehiclesToBeShownOnMap
            );

            // The merged storage object is sent as its Gson JSON form.
            final String json = App.getGson().toJson(vehiclesStorage);

            // The key "Motion.Vehicles" appears twice, once for the request and once for the
            // update callback, so both must change together.
            App.getMojioClient()
                    .storage()
                    .updateStorage(Resource.USER.getPath(), userId, "Motion.Vehicles", json)
                    .enqueue(new StorageUpdateDataPersistingCallback(
                            "Motion.Vehicles", new StorageUpdatedCallback(this, mojios, vehicles)
                    ));
        } else {
            finalizeInit(mojios, vehicles);
        }
    }

    private void onShowOnMapInitialized(List<Mojio> mojios, List<Vehicle> vehicles) {
        finalizeInit(mojios, vehicles);
    }

    /**
     * Chooses the home intent. With no vehicles, a mojio still connecting gives the selector state
     * and none gives the empty state. With vehicles, at least one with a location gives the normal
     * state and none gives the selector state. For example, two vehicles where neither has a
     * location open the selector state.
     */
    private void finalizeInit(List<Mojio> mojios, List<Vehicle> vehicles) {
        boolean containsVehicles = vehicles != null && !vehicles.isEmpty();

        if (!containsVehicles) {
            Log.d(TAG, "Mojios synced. There are no vehicles. Redirecting to Onboarding.");

            if (containsConnectingVehicles(mojios)) {
                onFinish(HomeActivity.newSelectorStateIntent(getActivity()));
            } else {
                onFinish(HomeActivity.newEmptyStateIntent(getActivity(), firstLogin));
            }
        } else {
            Log.d(TAG, "Successfully retrieved mojios. Redirecting to HomeActivity.");

            if (containsFullyConnectedVehicle(vehicles)) {
                onFinish(HomeActivity.newNormalStateIntent(getActivity(), null));
            } else {
                onFinish(HomeActivity.newSelectorStateIntent(getActivity()));
            }
        }
    }

    /**
     * A mojio counts as connecting when ConnectionService has a last state for its id and that
     * state is neither IDLE nor DONE. Null entries and null states are skipped, a null or empty
     * list gives false, and the loop stops at the first match.
     */
    private boolean containsConnectingVehicles(List<Mojio> mojios) {
        boolean result = false;
        if (mojios != null && !mojios.isEmpty()) {
            for (Mojio mojio : mojios) {
                if (mojio != null) {
                    ConnectionState state = ConnectionService.getLastState(getContext(), mojio.getId());
                    if (state != null && state != ConnectionState.IDLE && state != ConnectionState.DONE) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Stops at the first non-null vehicle for which VehicleUtils.hasLocation is true; a null or
     * empty list gives false.
     */
    private boolean containsFullyConnectedVehicle(List<Vehicle> vehicles) {
        boolean result = false;
        if (vehicles != null && !vehicles.isEmpty()) {
            for (Vehicle vehicle : vehicles) {
                if (vehicle != null && VehicleUtils.hasLocation(vehicle)) {
                    return true;
                }
            }
        }
        return result;
    }

    private void onVehicleSyncDataSuccess(List<Vehicle> vehicles, List<StorageEntry> storageEntries) {
        // The offline fallback goes straight to onMojioSyncDataSuccess, so setupObservers runs
        // here only after a successful online vehicle fetch.
        App.getObserverManager().setupObservers();

        // A null or empty vehicle list only changes the log text; the mojio sync still runs.
        Log.d(TAG, "Successfully synced vehicles. " + (vehicles == null || vehicles.isEmpty() ? "No vehicles found. Syncing Mojios..." : ""));

        syncMojioData(vehicles, storageEntries);
    }

    private void onFinish(Intent intent) {
        // Only the call that flips the lock from false to true launches home and finishes the
        // activity. If a child screen still holds the lock, or home was already launched, this
        // call does nothing.
        if (exitLock.compareAndSet(false, true)) {
            startActivity(IntentUtils.addClearBackstackFlags(intent));
            getActivity().finish();
        }
    }

    private void onInsufficientDateForOfflineAccess(Throwable throwable) {
        // A stored primary user means a user fetch once succeeded, so a dialog offers retry,
        // logout or cancel. Without one, the generic error from the dialog helper is shown,
        // flagged by whether the failure was a socket timeout.
        if (Preference.PRIMARY_USER.getValue(getContext()) != null) {
            final AlertDialogFragment dialog;
            // Non-2xx responses reach this point wrapped as UnexpectedServerErrorException and get
            // the server-error message; other failures get the network-error message.
            dialog = new AlertDialogFragment.Builder(getContext())
                    .title(R.string.dialog_title_network_error)
                    .message(throwable instanceof UnexpectedServerErrorException ? R.string.error_server : R.string.dialog_message_network_error)
                    .positiveButton(R.string.retry)
                    .negativeButton(R.string.settings_account_logout)
                    .neutralButton(R.string.cancel)
                    .target(this, REQUEST_CODE_INSUFFICIENT_OFFLINE_ACCESS)
                    .build();
            // Button clicks are routed to this fragment's onClick.
            dialog.setOnClickListener(this);
            dialog.show(getFragmentManager(), TAG_DIALOG_INSUFFICIENT_OFFLINE_ACCESS);
        } else {
            getDialogHelper().showError(true, throwable instanceof SocketTimeoutException);
        }
    }

    private boolean lock() {
        Log.d(TAG, "Acquiring exit lock...");
        // compareAndSet lets exactly one caller take the lock. A second attempt logs a warning and
        // gets false, so its screen is never started.
        final boolean acquired = exitLock.compareAndSet(false, true);
        if (!acquired) {
            Log.w(TAG, "Two parallel initializations executed, denying second...");
        }
        return acquired;
    }

    /**
     * Called only from onActivityResult after a login or SMS result.
     */
    private void unlock() {
        Log.d(TAG, "Releasing exit lock...");
        exitLock.set(false);
    }

    // ==========================================================================
    // Callbacks
    // ==========================================================================

    private static class StorageUpdatedCallback implements Callback<String> {
        /**
         * Keeps the mojios and vehicles to hand to finalizeInit once the "Motion.Vehicles" write
         * succeeds. Unlike the fetch callbacks, it checks only that the fragment still exists, not
         * that it is resumed.
         */
        private WeakReference<SplashFragment> parentRef;
        private List<Mojio> mojios;
        private List<Vehicle> vehicles;

        StorageUpdatedCallback(SplashFragment parent, List<Mojio> mojios, List<Vehicle> vehicles) {
            this.parentRef = new WeakReference<>(parent);
            this.mojios = mojios;
            this.vehicles = vehicles;
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            final SplashFragment parent = parentRef.get();
            if (parent != null) {
                if (response.isSuccessful()) {
                    parent.onShowOnMapInitialized(mojios, vehicles);
                } else {
                    // A rejected write shows the error with the response code, and the chain stops
                    // there.
                    parent.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            final SplashFragment parent = parentRef.get();
            if (parent != null) {
                // A failed write shows the error, flagged by whether it was a socket timeout;
                // there is no offline fallback at this step.
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Unlike the other fetches, a 401 is not singled out here; every unsuccessful response goes to
     * the offline fallback.
     */
    private static class GetStorageCallback implements Callback<DataResponse<StorageEntry>> {
        private WeakReference<SplashFragment> parentRef;

        GetStorageCallback(SplashFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<DataResponse<StorageEntry>> call, Response<DataResponse<StorageEntry>> response) {
            final SplashFragment parent = parentRef.get();
            // Responses that arrive after the fragment is gone or paused are dropped; the next
            // onResume restarts the chain anyway.
            if (parent != null && parent.isResumed()) {
                if (response.isSuccessful()) {
                    parent.syncVehicleData(response.body().getData());
                } else {
                    // Wrapping the error response and routing it through onFailure sends it down
                    // the same offline fallback as a network error.
                    final Throwable t = UnexpectedServerErrorException.fromResponse(response);
                    onFailure(call, t);
                }
            }
        }

        @Override
        public void onFailure(Call<DataResponse<StorageEntry>> call, Throwable t) {
            Log.e(TAG, "Failed to sync storage", t);
            final SplashFragment parent = parentRef.get();
            // No isResumed check is needed here, because OfflineValidationTask checks it before
            // acting on its result.
            if (parent != null) {
                new OfflineValidationTask(parent, t).execute();
            }
        }
    }

    /**
     * First callback of the chain. A 401 leads to logout, and any other failure tries the offline
     * fallback.
     */
    private static class GetUserCallback implements Callback<User> {
        private WeakReference<SplashFragment> parentRef;

        GetUserCallback(SplashFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<User> call, Response<User> response) {
            final SplashFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                if (response.isSuccessful()) {
                    // On success, the body is used as the user without a null check.
                    final User user = response.body();
                    parent.startAppWithUser(user);
                } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    parent.onAuthenticationFailure();
                } else {
                    final Throwable t = UnexpectedServerErrorException.fromResponse(response);
                    onFailure(call, t);
                }
            }
        }

        @Override
        public void onFailure(Call<User> call, Throwable t) {
            Log.e(TAG, "Failed to sync User", t);
            final SplashFragment parent = parentRef.get();
            if (parent != null) {
                new OfflineValidationTask(parent, t).execute();
            }
        }
    }

    /**
     * A successful response hands the vehicle list and the carried storage entries to
     * onVehicleSyncDataSuccess.
     */
    private static class GetVehiclesCallback implements Callback<ListResponse<Vehicle>> {
        private WeakReference<SplashFragment> parentRef;
        private List<StorageEntry> storageEntries;

        GetVehiclesCallback(SplashFragment parent, List<StorageEntry> storageEntries) {
            this.parentRef = new WeakReference<>(parent);
            this.storageEntries = storageEntries;
        }

        @Override
        public void onResponse(Call<ListResponse<Vehicle>> call, Response<ListResponse<Vehicle>> response) {
            final SplashFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                if (response.isSuccessful()) {
                    final List<Vehicle> vehicles = response.body().getData();
                    parent.onVehicleSyncDataSuccess(vehicles, storageEntries);
                } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    parent.onAuthenticationFailure();
                } else {
                    final Throwable t = UnexpectedServerErrorException.fromResponse(response);
                    onFailure(call, t);
                }
            }
        }

        @Override
        public void onFailure(Call<ListResponse<Vehicle>> call, Throwable t) {
            Log.e(TAG, "Failed to sync vehicles", t);
            final SplashFragment parent = parentRef.get();
            if (parent != null) {
                new OfflineValidationTask(parent, t).execute();
            }
        }
    }

    /**
     * A successful response completes the three lists and passes them to onMojioSyncDataSuccess.
     */
    private static class GetMojiosCallback implements Callback<ListResponse<Mojio>> {
        private WeakReference<SplashFragment> parentRef;
        private List<Vehicle> vehicles;
        private List<StorageEntry> storageEntries;

        GetMojiosCallback(SplashFragment parent,
                          List<Vehicle> vehicles,
                          List<StorageEntry> storageEntries) {
            this.parentRef = new WeakReference<>(parent);
            this.vehicles = vehicles;
            this.storageEntries = storageEntries;
        }

        @Override
        public void onResponse(Call<ListResponse<Mojio>> call, Response<ListResponse<Mojio>> response) {
            final SplashFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                if (response.isSuccessful()) {
                    final List<Mojio> mojios = response.body().getData();
                    parent.onMojioSyncDataSuccess(mojios, vehicles, storageEntries);
                } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    parent.onAuthenticationFailure();
                } else {
                    final Throwable t = UnexpectedServerErrorException.fromResponse(response);
                    onFailure(call, t);
                }
            }
        }

        @Override
        public void onFailure(Call<ListResponse<Mojio>> call, Throwable t) {
            Log.e(TAG, "Failed to sync Mojios", t);
            final SplashFragment parent = parentRef.get();
            if (parent != null) {
                // Like the other fetches, a network failure tries to continue from locally stored
                // data.
                new OfflineValidationTask(parent, t).execute();
            }
        }
    }

    /**
     * Loads the cached vehicles, mojios and storage off the main thread. It then decides on the
     * main thread whether the app can continue offline or must show the offline-access error.
     */
    private static class OfflineValidationTask extends AsyncTask<Void, Void, DataContainer> {
        private WeakReference<SplashFragment> parentRef;
        private Throwable throwable;

        OfflineValidationTask(SplashFragment parent, Throwable throwable) {
            this.parentRef = new WeakReference<>(parent);
            this.throwable = throwable;
        }

        @Override
        protected DataContainer doInBackground(Void... params) {
            final SplashFragment parent = parentRef.get();
            if (parent != null) {
                // A detached fragment has no context; null is returned and onPostExecute ignores
                // it.
                Context context = parent.getContext();
                if (context != null) {
                    final Uri vehicleUri = ContentUri.forEntity(Vehicle.class);
                    final List<Vehicle> vehicles = App.getDataManager().withContext(parent.getContext()).query(vehicleUri, Vehicle.class).list();
                    final Uri mojioUri = ContentUri.forEntity(Mojio.class);
                    final List<Mojio> mojios = App.getDataManager().withContext(parent.getContext()).query(mojioUri, Mojio.class).list();
                    final Uri storageUri = ContentUri.forEntity(Storage.class);
                    final List<Storage> storages = App.getDataManager().withContext(parent.getContext()).query(storageUri, Storage.class).list();
                    // Stored Storage rows become StorageEntry key/value pairs, so
                    // onMojioSyncDataSuccess can treat them exactly like the online storage
                    // response. A null query result gives an empty list.
                    final List<StorageEntry> storageEntries = new ArrayList<>();
                    if (storages != null) {
                        for (Storage storage : storages) {
                            StorageEntry entry = new StorageEntry();
                            entry.setKey(storage.getKey());
                            entry.setValue(storage.getValue());
                            storageEntries.add(entry);
                        }
                    }

                    return new DataContainer(mojios, vehicles, storageEntries);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(DataContainer data) {
            final SplashFragment parent = parentRef.get();
            if (data != null && parent != null && parent.isResumed()) {
                final List<Mojio> mojios = data.mojios;
                final List<Vehicle> vehicles = data.vehicles;
                final List<StorageEntry> storageEntries = data.storageList;

                // Continuing offline needs at least one cached mojio and at least one cached
                // vehicle. For example, two cached vehicles with zero cached mojios lead to the
                // error dialog, not to home.
                if (mojios != null && !mojios.isEmpty()
                        && vehicles != null && !vehicles.isEmpty()) {
                    Log.v(TAG, "Offline but we have enough data to continue");
                    parent.onMojioSyncDataSuccess(mojios, vehicles, storageEntries);
                } else {
                    Log.w(TAG, "Offline and not enough local data to continue, showing error");
                    parent.onInsufficientDateForOfflineAccess(throwable);
                }
            }
        }
    }

    /**
     * Runs after App.logout completes and opens the login screen only while the fragment is still
     * resumed.
     */
    private static class LogoutCallback implements LogoutTask.Callback {
        private WeakReference<SplashFragment> parentRef;

        LogoutCallback(SplashFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onLogout() {
            final SplashFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                parent.startAppWithoutUser();
            }
        }
    }
}
