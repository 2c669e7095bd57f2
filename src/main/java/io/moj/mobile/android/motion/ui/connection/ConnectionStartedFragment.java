/*
 * Drives the screen shown while ConnectionService pairs a device with a vehicle. On each resume it
 * binds to the service and restarts a loader that finds the vehicle mapped to mojioId. It then
 * reads the service's last state for that device, picks an animation stage or routes straight to
 * failure or success, and sends the service a start intent. Service updates arrive through a
 * weakly held listener while the fragment is resumed, and two runnables posted on the root view
 * advance the stages after fixed delays. A DONE update finishes at once while scanning or waiting
 * for GPS; otherwise it only sets gpsLockFound, and the delayed trigger finishes later.
 */
package io.moj.mobile.android.motion.ui.connection;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.loader.VehicleMojioMapLoader;
import io.moj.mobile.android.motion.data.model.VehicleMojioMap;
import io.moj.mobile.android.motion.service.connection.ConnectionEvent;
import io.moj.mobile.android.motion.service.connection.ConnectionService;
import io.moj.mobile.android.motion.service.connection.ConnectionServiceBinder;
import io.moj.mobile.android.motion.service.connection.state.BaseConnectionState;
import io.moj.mobile.android.motion.service.connection.state.ConnectionState;
import io.moj.mobile.android.motion.ui.widget.ConnectingDotsView;
import io.moj.mobile.android.motion.util.ToolbarUtils;

import java.lang.ref.WeakReference;

public class ConnectionStartedFragment extends ConnectionFragment implements View.OnClickListener {
    private static final String TAG = ConnectionStartedFragment.class.getSimpleName();

    private static final String ARG_MOJIO_ID = "ARG_MOJIO_ID";
    private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";
    private static final String ARG_IS_ALREADY_CLAIMED = "ARG_IS_ALREADY_CLAIMED";
    private static final String ARG_FORCE_START_TIMEOUT = "ARG_FORCE_START_TIMEOUT";

    private static final String EXTRA_CONNECTION_STARTED = "EXTRA_CONNECTION_STARTED";
    private static final String EXTRA_IS_ONBOARDING = "EXTRA_IS_ONBOARDGING";
    private static final String EXTRA_ANIMATION_STATE = "EXTRA_ANIMATION_STATE";
    private static final String EXTRA_FORCE_START_TIMEOUT = "EXTRA_FORCE_START_TIMEOUT";

    /**
     * Used both to restart the loader in onResume and to destroy it once it has delivered.
     */
    private static final int LOADER_ID_VEHICLE = 0;

    private View root;

    private String mojioId;
    private String vehicleId;

    private View vehicleImageView;
    private View phoneImageView;
    private View checkmarkView;

    private ConnectingDotsView leftDotsView;
    private ConnectingDotsView rightDotsView;

    private TextView connectingTitleTextView;
    private TextView connectingDetailsTextView;

    private ValueAnimator glareAnimator;
    private ValueAnimator checkmarkShowAnimator;
    private ValueAnimator vehicleShowAnimator;

    /**
     * Assigned when the service binds; its listener is registered under TAG.
     */
    private ConnectionServiceBinder serviceBinder;
    /**
     * True once this fragment has sent a start intent. It survives recreation through the saved
     * state, and failure or completion updates reset it to false.
     */
    private boolean connectionStarted = false;
    /**
     * Current stage of the connecting animation. onCreate always resets it to NONE, and the
     * vehicle loader then chooses the real stage.
     */
    private AnimationState animationState;
    /**
     * When true, the next start intent carries STARTED rather than STARTED_OR_CONTINUED, and a
     * back press sends a cancel intent. It is cleared as soon as that start intent is sent.
     */
    private boolean forceStartTimeout;
    private boolean isAlreadyClaimed;
    private boolean isOnboarding;
    /**
     * Set when DONE arrives during the found or setting-up stages, so
     * TriggerVehicleConnectedRunnable can finish instead of waiting on STAGE4 forever.
     */
    private boolean gpsLockFound;

    /**
     * Kept as fields so the same instances are posted each time. Each holds the fragment only
     * weakly.
     */
    private Runnable startSettingUpCarState = new StartSettingUpCarRunnable(this);
    private Runnable triggerVehicleConnected = new TriggerVehicleConnectedRunnable(this);

    /**
     * Ordered stages of the connecting animation, each with an integer key used when saving state.
     */
    private enum AnimationState {
        NONE(-1),
        STAGE1_START_SCANNING(0),
        STAGE2_FOUND_VEHICLE(1),
        STAGE3_SETTING_UP_VEHICLE(2),
        STAGE4_WAITING_FOR_GPS_LOCK(3);

        private int key;

        AnimationState(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }

        /**
         * Linear search over the constants. An unmatched key such as 7 returns null, and animate
         * ignores a null stage.
         */
        public static AnimationState fromKey(int key) {
            for (AnimationState value : values()) {
                if (value.getKey() == key) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Packs the four values into the arguments Bundle so they survive fragment recreation.
     */
    public static ConnectionStartedFragment newInstance(String mojioId, boolean isOnboarding, boolean isAlreadyClaimed, boolean forceStartTimeout) {
        final Bundle args = new Bundle();
        args.putString(ARG_MOJIO_ID, mojioId);
        args.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
        args.putBoolean(ARG_IS_ALREADY_CLAIMED, isAlreadyClaimed);
        args.putBoolean(ARG_FORCE_START_TIMEOUT, forceStartTimeout);

        ConnectionStartedFragment fragment = new ConnectionStartedFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mojioId = getArguments().getString(ARG_MOJIO_ID);
        isAlreadyClaimed = getArguments().getBoolean(ARG_IS_ALREADY_CLAIMED);
        // connectionStarted comes only from saved state, so a fresh fragment always starts as not
        // yet started.
        connectionStarted = (savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_CONNECTION_STARTED));
        // These two flags prefer saved state over the arguments because they can change later.
        // onOtherMojioConnected clears isOnboarding, and the first start intent clears
        // forceStartTimeout.
        isOnboarding = savedInstanceState != null ? savedInstanceState.getBoolean(EXTRA_IS_ONBOARDING) : getArguments().getBoolean(ARG_IS_ONBOARDING);
        forceStartTimeout = savedInstanceState != null ? savedInstanceState.getBoolean(EXTRA_FORCE_START_TIMEOUT) : getArguments().getBoolean(ARG_FORCE_START_TIMEOUT);
        animationState = AnimationState.NONE;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_onboarding_connecting, container, false);

        vehicleImageView = root.findViewById(R.id.img_connecting_vehicle);
        phoneImageView = root.findViewById(R.id.img_connecting_phone);

        leftDotsView = (ConnectingDotsView) root.findViewById(R.id.view_dots_left);
        rightDotsView = (ConnectingDotsView) root.findViewById(R.id.view_dots_right);

        connectingTitleTextView = (TextView) root.findViewById(R.id.txt_connecting_title);
        connectingDetailsTextView = (TextView) root.findViewById(R.id.txt_connecting_details);

        checkmarkView = root.findViewById(R.id.img_checkmark);

        View glareView = root.findViewById(R.id.view_glare);

        int animationTime = getResources().getInteger(R.integer.onboarding_connection_item_animation);

        // The glare pulses from 0 up to 0.5 alpha and back to 0, the checkmark fades in from 0 to
        // 1, and the vehicle brightens from 0.5 to 1. All three share the duration read from
        // resources.
        glareAnimator = ValueAnimator.ofFloat(0, 0.5f, 0).setDuration(animationTime);
        checkmarkShowAnimator = ValueAnimator.ofFloat(0, 1.0f).setDuration(animationTime);
        vehicleShowAnimator = ValueAnimator.ofFloat(0.5f, 1.0f).setDuration(animationTime);

        setupAlphaAnimation(glareView, glareAnimator);
        setupAlphaAnimation(vehicleImageView, vehicleShowAnimator);
        setupAlphaAnimation(checkmarkView, checkmarkShowAnimator);
        setupActionBar();
        setupContent();

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_close, menu);

        View actionView = menu.findItem(R.id.close).getActionView();
        // Clicks on the close item's action view are routed to onClick.
        actionView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service is bound only while resumed, which is also the only time the listener
        // accepts updates.
        ConnectionService.bind(getActivity(), serviceConnection);
        // Restarting, rather than initialising, makes every resume reload the vehicle map and
        // re-read the service's last state, so updates missed while paused are caught up.
        getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
    }

    @Override
    public void onPause() {
        super.onPause();
        ConnectionService.unbind(getActivity(), serviceConnection);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_CONNECTION_STARTED, connectionStarted);
        outState.putBoolean(EXTRA_IS_ONBOARDING, isOnboarding);
        // The stage is stored as its integer key.
        outState.putInt(EXTRA_ANIMATION_STATE, animationState.getKey());
        outState.putBoolean(EXTRA_FORCE_START_TIMEOUT, forceStartTimeout);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_action:
                // The analytics event is chosen by whether this is still the onboarding flow.
                trackEvent(isOnboarding ? Event.ONBOARDING_CONNECTING_TAP_CONTINUE : Event.ADD_CAR_CONNECTING_TAP_CONTINUE);
                getConnectionActivity().onContinue();
                break;
            case R.id.btn_close:
                trackEvent(isOnboarding ? Event.ONBOARDING_CONNECTING_TAP_CLOSE : Event.ADD_CAR_CONNECTING_TAP_CLOSE);
                getConnectionActivity().onExit();
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        Context context = getContext();
        if (context != null) {
            // If the user has forced new connection request to be started, then treat the activity
            // back as a cancel.
            if (forceStartTimeout) {
                // vehicleId here is the field, which is filled only from service updates, so it
                // may still be null.
                context.startService(ConnectionService.newIntentForConnectionCancelled(context, mojioId, vehicleId));
            }
        }

        // The actual back navigation is left to the parent class.
        return super.onBackPressed();
    }

    @Override
    public Screen getScreen() {
        return isOnboarding ? Screen.ONBOARDING_CONNECTING : Screen.ADD_CAR_CONNECTING;
    }

    private void setupActionBar() {

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        // Re-run from onOtherMojioConnected so the toolbar reflects the current onboarding flag.
        ToolbarUtils.setupActionBar((AppCompatActivity) getActivity(), toolbar, !isOnboarding, R.string.onboarding_connecting_title);
        setHasOptionsMenu(true);
    }

    /**
     * Always shows the continue button and sets the same description. It is safe to call again
     * because it only resets the listener and text.
     */
    private void setupContent() {
        final TextView description = (TextView) root.findViewById(R.id.txt_connecting_description);

        final View continueButton = root.findViewById(R.id.btn_action);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setOnClickListener(this);

        description.setText(R.string.onboarding_connecting_details_two_b);
    }

    /**
     * Each animation frame writes the animator's current float value into the view's alpha.
     */
    private void setupAlphaAnimation(final View view, ValueAnimator animator) {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setAlpha((Float) animation.getAnimatedValue());
            }
        });
    }

    private final LoaderManager.LoaderCallbacks<VehicleMojioMap> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<VehicleMojioMap>() {
        @Override
        public Loader<VehicleMojioMap> onCreateLoader(int id, Bundle args) {
            return new VehicleMojioMapLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<VehicleMojioMap> loader, VehicleMojioMap data) {
            // Destroyed on first delivery so each onResume gets exactly one result. A later data
            // change does not re-run this logic.
            getLoaderManager().destroyLoader(LOADER_ID_VEHICLE);

            if (data != null) {
                Vehicle vehicle = data.getVehicleWithMojioId(mojioId);
                // This local shadows the vehicleId field and is null when no vehicle is mapped to
                // mojioId.
                String vehicleId = vehicle == null ? null : vehicle.getId();

                ConnectionState state = ConnectionService.getLastState(getContext(), mojioId, vehicleId);
                Log.d(TAG, "Restored state to " + state);

                // Because you could be led to this fragment a number of different ways, it is
                // important we pick up the most recent state, instead of starting over from scratch.
                if (connectionStarted && state != null) {
                    switch (state) {
                        case FAILURE_STEP1:
                            getConnectionActivity().onConnectionFailed(true);
                            return;
                        case FAILURE_STEP2:
                            getConnectionActivity().onConnectionFailed(false);
                            return;
                    }
                }

                if (state != null) {
                    // DONE indicates the Mojio has already been paired, so progress straight through it.
                    if (state == ConnectionState.DONE) {
                        Preference.SELECTED_VEHICLE.setValue(getContext(), vehicleId);
                        getConnectionActivity().onConnectionSuccess();
                    }

                    switch (state) {
                        case IDLE:
                        case WAITING_FOR_DEVICE:
                        case FAILURE_STEP1:
                            animationState = AnimationState.STAGE1_START_SCANNING;
                            break;
                        case WAITING_FOR_GPS:
                        case FAILURE_STEP2:
                            animationState = AnimationState.STAGE4_WAITING_FOR_GPS_LOCK;
                            break;
                    }
                }
                else {
                    animationState = AnimationState.STAGE1_START_SCANNING;
                }

                // Plays the visuals for the chosen stage; animate does nothing for NONE or null.
                animate(animationState);

                connectionStarted = true;

                // Clearing the flag right after use means a later resume sends
                // STARTED_OR_CONTINUED instead of forcing a new request.
                ConnectionEvent event = forceStartTimeout ? ConnectionEvent.STARTED : ConnectionEvent.STARTED_OR_CONTINUED;
                forceStartTimeout = false;
                // Pass to service which will report back to the Listener.
                getContext().startService(ConnectionService.newIntentForConnectionStarted(getContext(),
                        event, mojioId, vehicleId, isOnboarding, isAlreadyClaimed, 0L));
            }
        }

        @Override
        public void onLoaderReset(Loader<VehicleMojioMap> loader) {

        }
    };

    /**
     * Applies the visuals for a stage. STAGE1 is re-entrant and does not update the field itself.
     * STAGE2 and STAGE3 set the field and post their delayed step only on first entry. STAGE3
     * falls through into the STAGE4 visuals, so entering STAGE4 directly from the loader shows the
     * same screen but posts no trigger. In that case, completion relies on DONE arriving while the
     * field is STAGE4.
     */
    private void animate(AnimationState animationState) {
        if (animationState == null) {
            return;
        }
        switch (animationState) {
            case STAGE1_START_SCANNING:
                rightDotsView.reset();
                vehicleImageView.setAlpha(0.5f);
                phoneImageView.setAlpha(0.5f);
                connectingTitleTextView.setText(R.string.onboarding_connecting_image_title_scanning);
                connectingDetailsTextView.setText(R.string.onboarding_connecting_image_details_scanning);

                // The guard avoids restarting the dots animation when this stage is applied again.
                if (!leftDotsView.isAnimationStarted()) {
                    leftDotsView.startAnimation();
                }
                break;
            case STAGE2_FOUND_VEHICLE:
                leftDotsView.endAnimation();
                rightDotsView.reset();
                connectingTitleTextView.setText(R.string.onboarding_connecting_image_title_device_found);
                connectingDetailsTextView.setText(R.string.onboarding_connecting_image_details_device_found);

                vehicleShowAnimator.start();
                checkmarkShowAnimator.start();

                // Only the glare and the delayed move to STAGE3 are guarded; the vehicle and
                // checkmark animators above restart on every call.
                if (this.animationState != AnimationState.STAGE2_FOUND_VEHICLE) {
                    this.animationState = AnimationState.STAGE2_FOUND_VEHICLE;
                    this.glareAnimator.start();
                    // After a delay, move on to STAGE3
                    int delay = getResources().getInteger(R.integer.onboarding_connection_step_two_delay);
                    root.postDelayed(startSettingUpCarState, delay);
                }
                break;
            case STAGE3_SETTING_UP_VEHICLE:
                if (this.animationState != AnimationState.STAGE3_SETTING_UP_VEHICLE) {
                    this.glareAnimator.start();
                    // After a minimum delay, set it up to jump to the next activity, but some events could happen
                    // in that while, like data packets, etc.
                    int delay = getResources().getInteger(R.integer.onboarding_connection_completion_min_delay);
                    root.postDelayed(triggerVehicleConnected, delay);
                    this.animationState = AnimationState.STAGE3_SETTING_UP_VEHICLE;
                }
                // Falls through.
            case STAGE4_WAITING_FOR_GPS_LOCK:
                leftDotsView.endAnimation();
                if (!rightDotsView.isAnimationStarted()) {
                    rightDotsView.startAnimation();
                }
                // The checkmark shown in STAGE2 is hidden again once setup begins.
                checkmarkView.setAlpha(0);
                connectingTitleTextView.setText(R.string.onboarding_connecting_image_title_setting_up);
                connectingDetailsTextView.setText(R.string.onboarding_connecting_image_details_setting_up);
        }
    }

    /**
     * Static with a weak reference, so the pending message does not keep the fragment alive. If
     * the fragment is gone or paused when the delay ends, the move to STAGE3 is dropped, and
     * nothing posts it again.
     */
    static class StartSettingUpCarRunnable implements Runnable {
        private WeakReference<ConnectionStartedFragment> parentRef;

        StartSettingUpCarRunnable(ConnectionStartedFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void run() {
            ConnectionStartedFragment parent = parentRef.get();
            if (parent == null || !parent.isResumed()) {
                return;
            }
            parent.animate(AnimationState.STAGE3_SETTING_UP_VEHICLE);
        }
    }

    static class TriggerVehicleConnectedRunnable implements Runnable {
        private WeakReference<ConnectionStartedFragment> parentRef;

        TriggerVehicleConnectedRunnable(ConnectionStartedFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void run() {
            ConnectionStartedFragment parent = parentRef.get();
            if (parent == null || !parent.isResumed()) {
                return;
            }
            // The field is moved to STAGE4 without calling animate, because the STAGE3 visuals
            // already match STAGE4.
            parent.animationState = AnimationState.STAGE4_WAITING_FOR_GPS_LOCK;

            // If the gps has already been found, then go to completion. Otherwise, we'll
            // trigger the jump in the listener event that fires.
            if (parent.gpsLockFound) {
                Preference.SELECTED_VEHICLE.setValue(parent.getContext(), parent.vehicleId);
                parent.getConnectionActivity().onConnectionSuccess();
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected()");
            serviceBinder = (ConnectionServiceBinder)service;
            serviceBinder.addListener(TAG, new ConnectionServiceListener(ConnectionStartedFragment.this));

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()");
            serviceBinder.removeListener(TAG);
        }
    };

    /**
     * Holds the fragment weakly and forwards only updates for this fragment's device.
     */
    private static class ConnectionServiceListener implements ConnectionServiceBinder.Listener {

        private WeakReference<ConnectionStartedFragment> parentRef;

        ConnectionServiceListener(ConnectionStartedFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public boolean onUpdate(String mojioId, BaseConnectionState stateObj) {
            boolean handled = false;
            ConnectionState state = stateObj.getKey();
            Log.d(TAG, "onUpdate(" + state + ")");

            ConnectionStartedFragment parent = parentRef.get();
            // Updates arriving while paused are dropped; the loader's getLastState call on the
            // next resume recovers the state.
            if (parent == null || parent.mojioId == null || !parent.isResumed()) {
                return handled;
            }

            if (parent.mojioId.equals(mojioId)) {
                parent.onConnectionUpdate(stateObj);
                handled = true;
            }
            else if (state == ConnectionState.DONE && !parent.mojioId.equals(mojioId)) {
                parent.onOtherMojioConnected();
                // Don't mark as handling this event, the other Mojio state change may want to listen too.
            }

            return handled;
        }
    }

    /**
     * Every update for this device refreshes vehicleId before the state is handled.
     */
    private void onConnectionUpdate(BaseConnectionState stateObj) {
        vehicleId = stateObj.getVehicleId();

        switch(stateObj.getKey()) {
            case FAILURE_STEP1:
                trackEvent(Event.ONBOARDING_CONNECTING_FAILURE);
                connectionStarted = false;
                getConnectionActivity().onConnectionFailed(true);
                break;
            case FAILURE_STEP2:
                trackEvent(Event.ONBOARDING_CONNECTING_FAILURE);
                connectionStarted = false;
                getConnectionActivity().onConnectionFailed(false);
                break;
            case WAITING_FOR_GPS:
                trackEvent(Event.ONBOARDING_CONNECTING_SUCCESS);
                // Only moves on from scanning, so repeated WAITING_FOR_GPS updates do not restart
                // the found-vehicle animation.
                if (animationState == AnimationState.STAGE1_START_SCANNING) {
                    animate(AnimationState.STAGE2_FOUND_VEHICLE);
                }
                break;
            case DONE:
                // Finish right away unless the intermediate animation stages are still running.
                if (animationState == AnimationState.STAGE1_START_SCANNING || animationState == AnimationState.STAGE4_WAITING_FOR_GPS_LOCK) {
                    connectionStarted = false;

                    Preference.SELECTED_VEHICLE.setValue(getContext(), vehicleId);
                    getConnectionActivity().onConnectionSuccess();
                }
                else {
                    // Set a flag that says we got the done, so don't stay on STAGE4 forever.
                    gpsLockFound = true;
                }
                break;
        }
    }

    /**
     * Rebuilds the toolbar and content and makes getScreen and the tap events report the add-car
     * variants.
     */
    private void onOtherMojioConnected() {
        // Another Mojio is already connected, so this is no longer onboarding.
        isOnboarding = false;
        setupActionBar();
        setupContent();
    }
}
