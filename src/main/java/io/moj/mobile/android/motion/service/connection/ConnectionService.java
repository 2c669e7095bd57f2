/*
 * Runs the connection flow as a started service. Each start Intent carries an event plus ids and
 * flags; onStartCommand reads them, initialises the state machine and registers itself as its
 * listener. When the machine reports a new state, an active state is written both to a local
 * Storage row and through StorageHelper, and an inactive state is deleted from both. The state is
 * then offered to bound UI listeners through the binder, and it becomes a notification only if no
 * listener handled it and its enum carries notification text. Either state callback ends with
 * stopSelf, and static helpers build the start Intents and bind or unbind activities.
 */
package io.moj.mobile.android.motion.service.connection;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.AsyncDeleterTask;
import io.moj.mobile.android.motion.data.AsyncWriterTask;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.callback.EmptyCallback;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.service.connection.state.BaseConnectionState;
import io.moj.mobile.android.motion.service.connection.state.ConnectionState;
import io.moj.mobile.android.motion.service.connection.state.ConnectionStateMachine;
import io.moj.mobile.android.motion.service.connection.state.ConnectionStateStorage;
import io.moj.mobile.android.motion.ui.connection.ConnectionActivity;

public class ConnectionService extends Service implements ConnectionStateMachine.ConnectionStateListener {
    private static final String TAG = ConnectionService.class.getSimpleName();
    /**
     * One binder instance is handed to every bound client, so all UI listeners registered through
     * it see the same updates.
     */
    private final ConnectionServiceBinder binder = new ConnectionServiceBinder();
    /**
     * Assigned in onCreate, which Android runs before onStartCommand, so it is set by the time the
     * state machine calls back.
     */
    private StorageHelper storageHelper;

    /**
     * Extra keys shared by the newIntent builders and onStartCommand; both sides must use the same
     * constants.
     */
    private static final String EXTRA_EVENT = "EXTRA_EVENT";
    private static final String EXTRA_MOJIO_ID = "EXTRA_MOJIO_ID";
    private static final String EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID";
    private static final String EXTRA_IS_ONBOARDING = "EXTRA_IS_ONBOARDING";
    private static final String EXTRA_MOJIO_ALREADY_CLAIMED = "MOJIO_ALREADY_CLAIMED";
    private static final String EXTRA_CONNECTION_STARTED = "EXTRA_CONNECTION_STARTED";
    /**
     * The same request code is used for every notification PendingIntent, so with
     * FLAG_UPDATE_CURRENT a newer notification overwrites the extras of the earlier PendingIntent
     * instead of creating a second one.
     */
    private static final int REQUEST_CODE_ONBOARDING = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        storageHelper = new StorageHelper(this, App.getMojioClient(), App.getGson());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // fromKey yields null when the extra is absent or unknown, and that null is passed on to
        // setEvent unchanged.
        ConnectionEvent event = ConnectionEvent.fromKey(intent.getStringExtra(EXTRA_EVENT));
        String mojioId = intent.getStringExtra(EXTRA_MOJIO_ID);
        String vehicleId = intent.getStringExtra(EXTRA_VEHICLE_ID);
        // Defaults apply when an extra is missing: onboarding true, already claimed false, started
        // timestamp 0.
        boolean isOnboarding = intent.getBooleanExtra(EXTRA_IS_ONBOARDING, true);
        boolean mojioAlreadyClaimed = intent.getBooleanExtra(EXTRA_MOJIO_ALREADY_CLAIMED, false);
        long startedTimestamp = intent.getLongExtra(EXTRA_CONNECTION_STARTED, 0L);

        Log.d(TAG, "onStartCommand({event=" + event + ", mojioId=" + mojioId + ", vehicleId=" + vehicleId + "})");
        // The machine is initialised from this Intent's extras on every start, and the listener is
        // attached before the event is delivered so any callback it triggers has somewhere to go.
        ConnectionStateMachine connectionState = ConnectionStateMachine.init(this, mojioId, vehicleId, isOnboarding,
                mojioAlreadyClaimed, startedTimestamp);
        connectionState.setConnectionStateListener(this);
        connectionState.setEvent(event);

        // If the process is killed while the service is still started, Android restarts it and
        // redelivers this same Intent, so the event is replayed.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public ConnectionServiceBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    // Receive state changed update from the state machine - store the new state and notify the
    // binder. If the binder does not "handle" the new state, send a notification for the new state.
    @Override
    public void onStateChanged(String mojioId, @NonNull BaseConnectionState newState) {
        // The enum value decides persistence: WAITING_FOR_DEVICE, WAITING_FOR_GPS, FAILURE_STEP1
        // and FAILURE_STEP2 are active and get written, while IDLE and DONE are cleared.
        ConnectionState state = newState.getKey();
        String connectionKey = StorageHelper.getConnectionKey(mojioId);

        if (state.isActive()) {
            // The same state and claimed flag go to two places, a Storage row keyed by
            // connectionKey and StorageHelper; nothing here waits on either result.
            String connectionString = StorageHelper.buildConnectionString(this,  state,
                    newState.isAlreadyClaimed());
            Storage storage = new Storage(connectionKey, connectionString);
            new AsyncWriterTask(storage).execute();
            storageHelper.updateConnectionState(mojioId, state, newState.isAlreadyClaimed(),
                    new EmptyCallback<>());

        } else {
            // Deletes the Storage row whose Id equals connectionKey and clears the StorageHelper
            // copy, so neither keeps a stale active state.
            new AsyncDeleterTask(Storage.class, Selection.equals("Id"), new String[]{connectionKey})
                    .execute();
            storageHelper.clearConnectionState(mojioId, new EmptyCallback<>());
        }

        // Runs after persistence, so a listener reading stored state already sees the new one.
        boolean handled = binder.onUpdate(mojioId, newState);

        if (handled) {
            Log.d(TAG, "New state " + newState.getKey() + " handled by UI.");
        }

        // For example an unhandled WAITING_FOR_GPS produces a notification, while an unhandled
        // WAITING_FOR_DEVICE never does because its title id is 0.
        if (!handled && state.hasNotification()) {
            Log.d(TAG, "New state " + newState.getKey() + " not handled by UI. Sending notification.");
            sendNotification(newState);
        }

        // Called after every state change, handled or not; a still-bound activity keeps the
        // service alive until it unbinds.
        stopSelf();
    }

    @Override
    public void onNoStateChanged(String mojioId) {
        // Nothing to store, pass on or show, so the service only stops.
        stopSelf();
    }

    private void sendNotification(@NonNull BaseConnectionState newState) {
        ConnectionState state = newState.getKey();
        String mojioId = newState.getMojioId();
        String vehicleId = newState.getVehicleId();
        boolean isOnboarding = newState.isOnboarding();
        boolean mojioAlreadyClaimed = newState.isAlreadyClaimed();

        // Title and body come from the state's enum resource ids; the body is also used as the
        // expanded BigTextStyle text.
        CharSequence contentTitle = getText(state.getNotificationTitleResId());
        CharSequence contentText = getText(state.getNotificationContentResId());

        Intent clickIntent;
        // Failure states open the failure screen and tell it whether step 1 failed; the only other
        // state with notification text, WAITING_FOR_GPS, opens the started screen with false as
        // its third flag.
        if (state == ConnectionState.FAILURE_STEP1 || state == ConnectionState.FAILURE_STEP2) {
            clickIntent = ConnectionActivity.newIntentForConnectionFailure(this, mojioId,
                    isOnboarding, mojioAlreadyClaimed, state == ConnectionState.FAILURE_STEP1);
        } else {
            clickIntent = ConnectionActivity.newIntentForConnectionStarted(this, mojioId,
                    isOnboarding, false, mojioAlreadyClaimed);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE_ONBOARDING,
                clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                String.valueOf(R.id.notification_activity))
                .setSmallIcon(R.drawable.ic_mojio_notification)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setColor(ContextCompat.getColor(this, R.color.pushNotificationIconColor))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentText));

        Notification notification = notificationBuilder.build();
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // A fixed notification id, so each new connection notification replaces the previous
            // one instead of stacking.
            notificationManager.notify(R.id.notification_connection, notification);
        }
    }

    /**
     * Static lookups go straight to ConnectionStateStorage and need no running service.
     */
    public static ConnectionState getLastState(Context context, String mojioId) {
        return ConnectionStateStorage.getState(context, mojioId);
    }

    public static ConnectionState getLastState(Context context, String mojioId, String vehicleId) {
        return ConnectionStateStorage.getState(context, mojioId, vehicleId);
    }

    /**
     * Adds the onboarding and claimed flags on top of newIntent; Intents built without this helper
     * leave them out and get the defaults read in onStartCommand.
     */
    public static Intent newIntentForConnectionStarted(Context context, @NonNull ConnectionEvent event,
                                                       @NonNull String mojioId, String vehicleId,
                                                       boolean isOnboarding, boolean mojioAlreadyClaimed,
                                                       long startedTimestamp) {
        Intent intent = newIntent(context, event, mojioId, vehicleId, startedTimestamp);
        intent.putExtra(EXTRA_IS_ONBOARDING, isOnboarding);
        intent.putExtra(EXTRA_MOJIO_ALREADY_CLAIMED, mojioAlreadyClaimed);

        return intent;
    }

    /**
     * Carries no onboarding or claimed extras and a 0 timestamp, so onStartCommand reads
     * onboarding true and claimed false for a cancellation.
     */
    public static Intent newIntentForConnectionCancelled(Context context, String mojioId,
                                                         String vehicleId) {
        return newIntent(context, ConnectionEvent.CANCELLED, mojioId, vehicleId);
    }

    public static Intent newIntent(Context context, ConnectionEvent event, String mojioId,
                                   String vehicleId) {
        return newIntent(context, event, mojioId, vehicleId, 0L);
    }

    public static Intent newIntent(Context context, ConnectionEvent event, String mojioId,
                                   String vehicleId, long startedTimestamp) {
        Intent intent = new Intent(context, ConnectionService.class);
        // event must be non-null because getKey is called on it; the ids may be null and are
        // stored as given.
        intent.putExtra(EXTRA_EVENT, event.getKey());
        intent.putExtra(EXTRA_MOJIO_ID, mojioId);
        intent.putExtra(EXTRA_VEHICLE_ID, vehicleId);
        intent.putExtra(EXTRA_CONNECTION_STARTED, startedTimestamp);

        return intent;
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the result is bindService's, false when the
     * binding could not be made.
     */
    public static boolean bind(Activity activity, ServiceConnection serviceConnection) {
        Intent intent = new Intent(activity, ConnectionService.class);
        return activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Must receive the same ServiceConnection that was passed to bind.
     */
    public static void unbind(Activity activity, ServiceConnection serviceConnection) {
        activity.unbindService(serviceConnection);
    }
}
