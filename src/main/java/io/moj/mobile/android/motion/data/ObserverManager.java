/*
 * Registers push observers through the MojioClient push API for this device's GCM transport, and
 * turns incoming GCM payloads into local broadcasts, data refreshes and notifications.
 * setupObservers first deletes every transport registered under the stored GCM instance ID. Once
 * that call is answered, it recreates the ignition and activities observers; per-vehicle
 * connection observers are added or removed separately. onGcmMessage routes each payload by
 * observer key to the ignition, activity or connection handler, which parse the JSON entity into
 * SDK models. The activity handler also picks a sound from per-vehicle or per-geofence settings
 * and posts the notification under a fixed ID.
 */
package io.moj.mobile.android.motion.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.MojioClient;
import io.moj.java.sdk.Query;
import io.moj.java.sdk.Resource;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.push.Condition;
import io.moj.java.sdk.model.push.Observer;
import io.moj.java.sdk.model.push.Timing;
import io.moj.java.sdk.model.push.Transport;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.EmptyCallback;
import io.moj.mobile.android.motion.data.model.ActivityStreamType;
import io.moj.mobile.android.motion.event.LocalEvent;
import io.moj.mobile.android.motion.event.LocalEventManager;
import io.moj.mobile.android.motion.service.connection.ConnectionEvent;
import io.moj.mobile.android.motion.service.connection.ConnectionService;
import io.moj.mobile.android.motion.service.connection.state.ConnectionState;
import io.moj.mobile.android.motion.ui.shared.NotificationSound;
import io.moj.mobile.android.motion.util.ActivityObjectUtils;
import io.moj.mobile.android.motion.util.NotificationUtils;
import io.moj.mobile.android.motion.util.ObserverUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.UnexpectedServerErrorException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("WeakerAccess")
public class ObserverManager
{
    private static final String TAG = ObserverManager.class.getSimpleName();

    /**
     * Shared by the per-vehicle format below and the startsWith check in onGcmMessage, so every
     * key built by buildConnectionObserverKey routes to onConnectionObserver.
     */
    private static final String KEY_OBSERVER_CONNECTION_PREFIX = "connection";
    private static final String KEY_OBSERVER_CONNECTION_FORMAT = KEY_OBSERVER_CONNECTION_PREFIX + "-%s";
    /**
     * Fixed keys for the two account-wide observers; onGcmMessage matches them exactly, before the
     * connection-prefix check.
     */
    private static final String KEY_OBSERVER_IGNITION = "ignition-all";
    private static final String KEY_OBSERVER_ACTIVITIES = "activities-all";

    private Context context;
    private MojioClient mojioClient;

    public ObserverManager(Context context, MojioClient mojioClient)
    {
        super();
        // Keeps the application context, so storing it here does not retain the component that was
        // passed in.
        this.context = context.getApplicationContext();
        this.mojioClient = mojioClient;
    }

    /**
     * Creation of the new observers runs only inside CleanupObserverTransportCallback, so they are
     * never sent before the transport delete has been answered. Retrofit calls onResponse for any
     * HTTP answer, so they are recreated even after an error status, but not after a network
     * failure.
     */
    public void setupObservers()
    {
        // The transport is built before the delete and carried into the callback, so the delete
        // and the recreated observers use the same GCM instance ID even if the preference changes
        // meanwhile.
        Transport transport = getGcmTransport(context);
        String gcmId = Preference.GCM_INSTANCE_ID.getValue(context);

        mojioClient.push().deleteTransports(Transport.Type.ANDROID.getIdentifier(gcmId))
                .enqueue(new CleanupObserverTransportCallback(mojioClient, transport));
    }

    /**
     * Creates a connection observer for the specified vehicle ID
     * @param vehicleId the vehicle ID to create the observer for
     */
    public void setupConnectionObserver(String vehicleId)
    {
        // The key depends only on the vehicle ID, so repeated calls for one vehicle use the same
        // key, and cleanupConnectionObserver can rebuild it to delete the observer.
        final String key = buildConnectionObserverKey(vehicleId);
        // Only Id and MojioId are requested because onConnectionObserver needs just those two
        // values to start ConnectionService.
        Observer observer = new Observer.Builder(key)
                .type(Observer.Type.VEHICLE)
                .throttle(0, 0, 0, 10)
                .field("Id")
                .field("MojioId")
                .transport(getGcmTransport(context))
                .build();

        // The result goes to EmptyCallback, so a failed registration is not retried here.
        App.getMojioClient().push().updateObserver(Resource.VEHICLE.getPath(), vehicleId, key, observer)
                .enqueue(new EmptyCallback<>());
    }

    /**
     * Rebuilds the key from the vehicle ID; a vehicle ID that differs in any way from the one used
     * at setup addresses a different observer.
     */
    public void cleanupConnectionObserver(String vehicleId)
    {
        App.getMojioClient().push().deleteObserver(Resource.VEHICLE.getPath(), vehicleId,
                buildConnectionObserverKey(vehicleId)).enqueue(new DeleteConnectionObserverCallback());
    }

    /**
     * Synchronous counterpart of the delete in setupObservers, with no observers recreated
     * afterwards. execute() blocks the calling thread until the server answers. With no stored GCM
     * instance ID nothing is sent. Only IOException is caught and logged, so a runtime exception
     * from the client reaches the caller.
     */
    public void blockingCleanup()
    {
        try
        {
            String gcmId = Preference.GCM_INSTANCE_ID.getValue(context);
            if (gcmId != null)
            {
                mojioClient.push()
                        .deleteTransports(Transport.Type.ANDROID.getIdentifier(gcmId))
                        .execute();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Failed to delete observers on logout", e);
        }
    }

    /**
     * Returns true only when one of the three handlers reports the payload as handled. A payload
     * without an observer key returns false untouched. An empty entity, bad JSON or an invalid
     * vehicle is thrown inside the try, logged, and also yields false, so callers never see these
     * exceptions.
     */
    public boolean onGcmMessage(Bundle payload)
    {
        boolean handled = false;
        String key = ObserverUtils.extractObserverKey(payload);

        if (key != null)
        {
            String entity = ObserverUtils.extractObserverEntity(payload);
            Log.v(TAG, "GCM message received. Key: " + key + ". Entity: " + entity);

            try
            {
                if (TextUtils.isEmpty(entity))
                {
                    // Thrown so that the empty case takes the same logged exit as malformed JSON.
                    throw new JsonSyntaxException("Payload's JSON entity is null or empty");
                }

                switch (key)
                {
                    // when ignition state changes
                    case ObserverManager.KEY_OBSERVER_IGNITION:
                        handled = onIgnitionObserver(entity);
                        break;
                    // when any activity is added
                    case ObserverManager.KEY_OBSERVER_ACTIVITIES:
                        handled = onActivityObserver(entity);
                        break;
                    default:
                        // Any key other than the two exact ones that starts with the prefix, such
                        // as connection-v1 built for vehicle v1, is treated as a connection push.
                        // Keys matching nothing leave handled false.
                        if (key.startsWith(ObserverManager.KEY_OBSERVER_CONNECTION_PREFIX))
                        {
                            handled = onConnectionObserver(entity);
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error handling GCM message", e);
            }
        }
        return handled;
    }

    /**
     * Sends the ignition change as a local broadcast, then refreshes the vehicle over REST. A null
     * vehicle, empty ID or null ignition state throws IllegalArgumentException, which onGcmMessage
     * catches, so no broadcast goes out for such payloads. It never returns false.
     */
    private boolean onIgnitionObserver(String entity) throws JsonSyntaxException
    {
        Vehicle vehicle = App.getGson().fromJson(entity, Vehicle.class);

        if (vehicle == null || TextUtils.isEmpty(vehicle.getId()) || SanityUtils.isNull(vehicle.getIgnitionState()))
        {
            throw new IllegalArgumentException("Vehicle " + entity + " is invalid");
        }

        String vehicleId = vehicle.getId();
        boolean ignitionState = vehicle.getIgnitionState().getValue();

        if (ignitionState)
        {
            LocalEventManager.broadcast(context, LocalEvent.ACTION_IGNITION_ON, vehicleId);
        }
        else
        {
            LocalEventManager.broadcast(context, LocalEvent.ACTION_IGNITION_OFF, vehicleId);
        }

        // The push carries only Id and IgnitionState, so the full vehicle is fetched and handed to
        // DataPersistingCallback; the broadcast above is sent before this response arrives.
        mojioClient.rest().getVehicle(vehicleId)
                .enqueue(new DataPersistingCallback<>());

        return true;
    }

    /**
     * Returns false for a null parse result, for an unrecognized activity type, or when
     * NotificationUtils builds no notification. Returns true for car-added and service-message
     * activities, when notifications are disabled, and after building a notification.
     */
    private boolean onActivityObserver(String entity) throws JsonSyntaxException
    {
        ActivityObject activityObject = App.getGson().fromJson(entity, ActivityObject.class);
        if (activityObject != null)
        {
            ActivityStreamType type = ActivityStreamType.fromActivityObject(
                    context, activityObject);

            if (type == null)
            {
                return false;
            }

            // Runs before the switch, so car-added and service-message activities, which return
            // early, are still passed to AsyncWriterTask.
            new AsyncWriterTask(activityObject).execute();

            switch (type)
            {
                // A car-added activity posts no notification. It refreshes vehicles and devices
                // and lets CheckVehicleCreatedCallback look for the new device's ID in the vehicle
                // list.
                case CAR_ADDED:
                {
                    String mojioId = ActivityObjectUtils.getObjectId(activityObject);
                    ConnectionState state = ConnectionService.getLastState(context, mojioId);
                    Log.d(TAG, "Received " + type + " activity for Mojio whose connection status is " + state);

                    // The matching callback only sees the fetched page, whose size comes from the
                    // vehicles_to_sync resource, so a device linked to a vehicle beyond that count
                    // is not found.
                    Callback<ListResponse<Vehicle>> callback = DataPersistingCallback.wrap(new CheckVehicleCreatedCallback(context, mojioId))
                            .withDelete(Vehicle.class);

                    Query query = new Query()
                            .top(context.getResources().getInteger(R.integer.vehicles_to_sync));
                    mojioClient.rest().getVehicles(query)
                            .enqueue(callback);

                    query = new Query()
                            .top(context.getResources().getInteger(R.integer.mojios_to_sync));
                    mojioClient.rest().getMojios(query)
                            .enqueue(new DataPersistingCallback<ListResponse<Mojio>>()
                                    .withDelete(Mojio.class));
                    return true;
                }
                // Unlike car-added, this branch breaks instead of returning, so after the device
                // list refresh it continues to the notification code below.
                case DEVICE_UNPLUGGED:
                {
                    Query query = new Query()
                            .top(context.getResources().getInteger(R.integer.mojios_to_sync));
                    mojioClient.rest().getMojios(query)
                            .enqueue(new DataPersistingCallback<ListResponse<Mojio>>()
                                    .withDelete(Mojio.class));
                    break;
                }
                case TMOBILE_SERVICE_MESSAGE:
                    // silently ignore this notification
                    return true;
            }

            // Device-unplugged activities and all types not named in the switch reach this point.
            final Intent intent = ActivityObjectUtils.getDetailsIntent(context,
                    activityObject, true);
            // One fixed ID serves as both the PendingIntent request code and the notify ID, so
            // each new activity notification replaces the previous one. FLAG_CANCEL_CURRENT makes
            // a tap open the newest activity's details.
            final int notificationId = R.id.notification_activity;
            final String notificationTitle = ActivityObjectUtils.getNameMapString(context, activityObject);
            final String notificationMessage = ActivityObjectUtils.getSummaryMapString(context, activityObject);
            final String vehicleId = ActivityObjectUtils.getVehicleId(context, activityObject);

            // show the notification only if enabled
            if (!NotificationUtils.areNotificationsEnabled(context, vehicleId))
            {
                // Still returns true: the activity was recognized and passed on, only its display
                // is suppressed for this vehicle.
                return true;
            }

            // Both values come from matching per-type switches; when the default sound is chosen
            // it takes precedence over soundResId in playStandAloneSound.
            final int soundResId = getSoundResId(context, activityObject, type);
            final boolean useDefaultSound = useDefaultAndroidSound(context, activityObject, type);

            Notification notification = NotificationUtils.buildNotification(context,
                    notificationTitle, notificationMessage, String.valueOf(R.id.notification_activity),
                    useDefaultSound, soundResId, PendingIntent.getActivity(context,
                            notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT));

            if (notification != null)
            {
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                {
                    notificationManager.notify(notificationId, notification);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        // only play a sound directly on API O or greater
                        playStandAloneSound(useDefaultSound, soundResId);
                    }
                }
                // Returns true whenever a notification was built, even if no NotificationManager
                // was available to post it.
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the vehicle and, if both its ID and MojioId are present, reports a successful
     * connection to ConnectionService. Any missing value returns false without starting the
     * service.
     */
    private boolean onConnectionObserver(String entity) throws JsonSyntaxException
    {
        // Set the Mojio as connected
        Vehicle vehicle = App.getGson().fromJson(entity, Vehicle.class);
        if (vehicle != null)
        {
            final String mojioId = vehicle.getMojioId();
            final String vehicleId = vehicle.getId();
            if (mojioId != null && vehicleId != null)
            {
                context.startService(ConnectionService.newIntent(
                        context,
                        ConnectionEvent.SUCCEEDED,
                        mojioId,
                        vehicleId));
                return true;
            }
        }
        return false;
    }

    /**
     * Car-added and trip-started use a fixed alarm resource, and device-unplugged and service
     * messages a fixed tone. The other listed types use the NotificationSound that
     * NotificationUtils returns for the vehicle. Types not listed here keep 0, which
     * playStandAloneSound treats as silence unless the default sound was chosen.
     */
    private int getSoundResId(Context context, ActivityObject activityObject,
                              ActivityStreamType type)
    {
        int soundResId = 0;
        final String vehicleId = ActivityObjectUtils.getVehicleId(context, activityObject);

        switch (type)
        {
            case CAR_ADDED:
            case TRIP_STARTED:
                soundResId = R.raw.push_notification_alarm;
                break;
            case DEVICE_UNPLUGGED:
            case TMOBILE_SERVICE_MESSAGE:
                soundResId = R.raw.normal3;
                break;
            case TRIP_ENDED:
                soundResId = NotificationUtils.getTripEndedSoundNotification(
                        context, vehicleId).getSoundResId();
                break;
            case LOW_FUEL:
                soundResId = NotificationUtils.getLowFuelSoundNotification(
                        context, vehicleId).getSoundResId();
                break;
            case HIGH_SPEED:
                soundResId = NotificationUtils.getSpeedSoundNotification(
                        context, vehicleId).getSoundResId();
                break;
            case TOW_ALERT:
                soundResId = NotificationUtils.getTowAlertSoundNotification(
                        context, vehicleId).getSoundResId();
                break;
            case DISTURBANCE_ALERT:
                soundResId = NotificationUtils.getDisturbanceSoundNotification(
                        context, vehicleId).getSoundResId();
                break;
            case CHECK_ENGINE:
                soundResId = NotificationUtils.getEngineLightSoundNotification(
                        context, vehicleId).getSoundResId();
                break;
            case LOW_BATTERY:
                soundResId = NotificationUtils.getLowBatterySoundNotification(
                        context, vehicleId).getSoundResId();
                break;
            case DTC:
                soundResId = NotificationUtils.getDtcSoundNotification(
                        context, vehicleId).getSoundResId();
                break;
            case RECALL:
                soundResId = NotificationUtils.getRecallSoundNotification(
                        context, vehicleId).getSoundResId();
                break;
            case ENTER_GEOFENCE:
            case EXIT_GEOFENCE:
                // Geofence sounds are looked up by the geofence, taken from the activity's object
                // ID, not by the vehicle.
                final String geofenceId = ActivityObjectUtils.getObjectId(activityObject);
                soundResId = NotificationUtils.getGeofenceSoundNotification(
                        context, geofenceId).getSoundResId();
                break;
        }
        return soundResId;
    }

    /**
     * Mirrors getSoundResId: each configurable type returns true when its chosen NotificationSound
     * is DEFAULT. Fixed-sound types fall into default and return false, so a trip-started activity
     * plays its alarm resource rather than the system sound. The initial true never survives,
     * since every path assigns a value.
     */
    private boolean useDefaultAndroidSound(Context context, ActivityObject activityObject,
                                           ActivityStreamType type)
    {
        boolean useDefaultSound = true;
        final String vehicleId = ActivityObjectUtils.getVehicleId(context, activityObject);

        switch (type)
        {
            case TRIP_ENDED:
                useDefaultSound = NotificationUtils.getTripEndedSoundNotification(
                        context, vehicleId) == NotificationSound.DEFAULT;
                break;
            case LOW_FUEL:
                useDefaultSound = NotificationUtils.getLowFuelSoundNotification(
                        context, vehicleId) == NotificationSound.DEFAULT;
                break;
            case HIGH_SPEED:
                useDefaultSound = NotificationUtils.getSpeedSoundNotification(
                        context, vehicleId) == NotificationSound.DEFAULT;
                break;
            case TOW_ALERT:
                useDefaultSound = NotificationUtils.getTowAlertSoundNotification(
                        context, vehicleId) == NotificationSound.DEFAULT;
                break;
            case DISTURBANCE_ALERT:
                useDefaultSound = NotificationUtils.getDisturbanceSoundNotification(
                        context, vehicleId) == NotificationSound.DEFAULT;
                break;
            case CHECK_ENGINE:
                useDefaultSound = NotificationUtils.getEngineLightSoundNotification(
                        context, vehicleId) == NotificationSound.DEFAULT;
                break;
            case LOW_BATTERY:
                useDefaultSound = NotificationUtils.getLowBatterySoundNotification(
                        context, vehicleId) == NotificationSound.DEFAULT;
                break;
            case DTC:
                useDefaultSound = NotificationUtils.getDtcSoundNotification(
                        context, vehicleId) == NotificationSound.DEFAULT;
                break;
            case RECALL:
                useDefaultSound = NotificationUtils.getRecallSoundNotification(
                        context, vehicleId) == NotificationSound.DEFAULT;
                break;
            case ENTER_GEOFENCE:
            case EXIT_GEOFENCE:
                final String geofenceId = ActivityObjectUtils.getObjectId(activityObject);
                useDefaultSound = NotificationUtils.getGeofenceSoundNotification(
                        context, geofenceId) == NotificationSound.DEFAULT;
                break;
            default:
                useDefaultSound = false;
                break;
        }
        return useDefaultSound;
    }

    /**
     * Plays nothing when soundResId is 0 and the default is not wanted. With the default wanted,
     * the system notification URI is used and soundResId is ignored; otherwise a resource URI is
     * built from the ID. A null Ringtone from RingtoneManager is skipped.
     */
    private void playStandAloneSound(boolean useAndroidSound, int soundResId)
    {
        if (soundResId != 0 || useAndroidSound)
        {
            Uri resourceUri = useAndroidSound ?
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    : Uri.parse("android.resource://io.moj.mobile.android.motion.bell/" + soundResId);

            // play the sound separately through a Ringtone
            Ringtone notificationSound = RingtoneManager.getRingtone(context.getApplicationContext(),
                    resourceUri);
            if (notificationSound != null)
            {
                notificationSound.play();
            }
        }
    }

    private static String buildConnectionObserverKey(String vehicleId)
    {
        // For vehicle v1 this gives connection-v1; a null ID gives connection-null.
        return String.format(Locale.US, KEY_OBSERVER_CONNECTION_FORMAT, vehicleId);
    }

    private static Transport getGcmTransport(Context context)
    {
        // Reads the stored instance ID on every call, so a transport reflects the preference at
        // the moment it is built.
        return Transport.forAndroid(Preference.GCM_INSTANCE_ID.getValue(context));
    }

    /**
     * Recreates the two account-wide observers after the transport delete in setupObservers gets
     * any HTTP answer. The client is held weakly; if it has been collected by then, nothing is
     * created.
     */
    private static final class CleanupObserverTransportCallback implements Callback<MessageResponse>
    {
        private WeakReference<MojioClient> mojioClientRef;

        private Transport transport;

        CleanupObserverTransportCallback(MojioClient mojioClient, Transport transport)
        {
            mojioClientRef = new WeakReference<>(mojioClient);
            this.transport = transport;
        }

        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response)
        {
            MojioClient client = mojioClientRef.get();
            if (client != null)
            {
                // Requests only the Id and IgnitionState fields. onIgnitionObserver needs both; a
                // push without IgnitionState fails its validity check.
                Observer observer = new Observer.Builder(KEY_OBSERVER_IGNITION)
                        .type(Observer.Type.VEHICLE)
                        .transport(transport)
                        .conditions(Condition.whenValue("IgnitionState").eq(true))
                        .timing(Timing.EDGE)
                        .field("Id")
                        .field("IgnitionState")
                        .build();

                client.push().updateObserver(Resource.VEHICLE.getPath(), KEY_OBSERVER_IGNITION, observer)
                        .enqueue(new EmptyCallback<>());

                // No fields are listed here, and this observer is registered under the activities
                // resource; onActivityObserver parses the pushed entity as an ActivityObject.
                observer = new Observer.Builder(KEY_OBSERVER_ACTIVITIES)
                        .type(Observer.Type.ACTIVITY)
                        .transport(transport)
                        .timing(Timing.EDGE)
                        .throttle(0, 0, 0, 0)
                        .build();

                client.push().updateObserver(Resource.ACTIVITIES.getPath(), KEY_OBSERVER_ACTIVITIES, observer)
                        .enqueue(new EmptyCallback<>());
            }
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t)
        {
            // On failure no observers are recreated; the error is only logged.
            Log.e(TAG, "Failed to delete observer transport", t);
        }
    }

    /**
     * A callback for whenever the vehicle list is updated locally in response to a "car added" activity.
     * Cycles through the vehicle list to find a vehicle whose Mojio ID matches the one
     * added, then notifies the connection service that the Mojio was updated.
     */
    private static final class CheckVehicleCreatedCallback implements Callback<ListResponse<Vehicle>>
    {
        /**
         * Held weakly so a pending request does not keep the context alive; if the context is gone
         * when the response arrives, no match is attempted.
         */
        private WeakReference<Context> parentRef;

        private String mojioId;

        CheckVehicleCreatedCallback(Context context, String mojioId)
        {
            parentRef = new WeakReference<>(context);
            this.mojioId = mojioId;
        }

        @Override
        public void onResponse(Call<ListResponse<Vehicle>> call,
                               Response<ListResponse<Vehicle>> response)
        {
            Context parent = parentRef.get();

            // An unsuccessful status, empty body or collected context skips the match without
            // logging; only a failed call logs, in onFailure.
            if (response.isSuccessful() &&
                    response.body() != null && response.body().getData() != null &&
                    parent != null)
            {
                List<Vehicle> vehicles = response.body().getData();

                String vehicleId = getVehicleId(vehicles, mojioId);
                if (vehicleId != null)
                {
                    // if there's a match, notify the connection service that the mojio has been updated
                    parent.startService(ConnectionService.newIntent(
                            parent,
                            ConnectionEvent.MOJIO_UPDATED,
                            mojioId,
                            vehicleId));
                }
            }
        }

        @Override
        public void onFailure(Call<ListResponse<Vehicle>> call, Throwable t)
        {
            Log.e(TAG, "Failed to retrieve vehicle list", t);
        }

        /**
         * Returns the ID of the first vehicle whose MojioId equals mojioId. Returns null when the
         * list or the ID is null or nothing matches, and then no service intent is sent.
         */
        private String getVehicleId(List<Vehicle> vehicles, String mojioId)
        {
            String vehicleId = null;

            if (vehicles != null && mojioId != null)
            {
                for (Vehicle vehicle : vehicles)
                {
                    if (mojioId.equals(vehicle.getMojioId()))
                    {
                        vehicleId = vehicle.getId();
                        break;
                    }
                }
            }

            return vehicleId;
        }
    }

    /**
     * Routes a non-success HTTP status into onFailure as an exception built from the response, so
     * server errors and network failures are logged the same way.
     */
    private static final class DeleteConnectionObserverCallback implements Callback<MessageResponse>
    {
        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response)
        {
            if (!response.isSuccessful())
            {
                onFailure(call, UnexpectedServerErrorException.fromResponse(response));
            }
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t)
        {
            Log.e(TAG, "Failed to delete observer", t);
        }
    }
}
