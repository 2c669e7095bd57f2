/*
 * Process-wide Application that loads SQLCipher's native libraries, sets up Crashlytics, Intercom
 * and Joda-Time, picks the Mojio environment and a default measurement unit, and then builds the
 * managers that other code reaches through static getters on the single stored instance. Activity
 * lifecycle callbacks count started and resumed activities. The first start registers the network
 * receiver and starts the update service, and the last stop undoes both. An expired access token
 * either broadcasts a session-expired event or starts a logout, and overlapping logout requests
 * share one LogoutTask until onLogout clears it. The Google API helper is built lazily or on the
 * first activity start, and its connect callback starts the awareness helper.
 */
package io.moj.mobile.android.motion;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;
import io.moj.java.sdk.Environment;
import io.moj.java.sdk.MojioEnvironment;
import io.moj.java.sdk.auth.OnAccessTokenExpiredListener;
import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.data.DataPersistenceManager;
import io.moj.mobile.android.motion.data.MotionRequestInterceptor;
import io.moj.mobile.android.motion.data.ObserverManager;
import io.moj.mobile.android.motion.data.PermissionManager;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.UpdateServiceManager;
import io.moj.mobile.android.motion.data.model.AndroidBase64Decoder;
import io.moj.mobile.android.motion.data.model.BrandedMojioEnvironment;
import io.moj.mobile.android.motion.data.model.MeasurementUnit;
import io.moj.mobile.android.motion.event.LocalEvent;
import io.moj.mobile.android.motion.event.LocalEventManager;
import io.moj.mobile.android.motion.helper.FlavourManager;
import io.moj.mobile.android.motion.helper.FontManager;
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper;
import io.moj.mobile.android.motion.logging.CrashlyticsLogger;
import io.moj.mobile.android.motion.receiver.NetworkConnectionBroadcastReceiver;
import io.moj.mobile.android.motion.service.auth.MojioAuthenticator;
import io.moj.mobile.android.motion.service.awareness.AwarenessHelper;
import io.moj.mobile.android.motion.service.dnd.DndManager;
import io.moj.mobile.android.motion.task.LogoutTask;
import io.moj.mobile.android.motion.util.DeviceUtils;
import io.moj.mobile.android.motion.util.EnvironmentUtils;
import io.moj.mobile.android.motion.util.NotificationUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.util.Arrays;

import net.danlew.android.joda.JodaTimeAndroid;
import net.sqlcipher.database.SQLiteDatabase;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardFactory;

public class App extends MultiDexApplication implements OnAccessTokenExpiredListener, LogoutTask.Callback,
        GoogleApiClientHelper.OnGoogleApiClientConnectedListener, Application.ActivityLifecycleCallbacks {

    /**
     * Assigned in onCreate; every static getter that reads a field through it throws
     * NullPointerException if called before then.
     */
    private static App instance;

    private static final String TAG = App.class.getSimpleName();
    /**
     * Lets Gson write NaN and infinite float or double values instead of rejecting them; the same
     * instance is handed to the MojioClient and returned by getGson.
     */
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    /**
     * Number of started but not yet stopped activities; a change from 0 to 1 means the app came to
     * the foreground, and from 1 to 0 means it went to the background.
     */
    private int activityCount = 0;
    /**
     * Number of resumed activities; onAccessTokenExpired reads it to decide whether a visible
     * screen can handle an expired session.
     */
    private int resumedActivityCount = 0;
    private boolean isFirstInSession = true;

    private MojioClient mojioClient;
    private MojioAuthenticator authenticator;
    private DataPersistenceManager dataPersistenceManager;
    private UnitConversionManager unitConversionManager;
    private PermissionManager permissionManager;
    private DndManager dndManager;
    private FlavourManager flavourManager;
    private FontManager fontManager;
    private ObserverManager observerManager;
    private UpdateServiceManager updateServiceManager;
    private LogoutTask logoutTask;
    private NetworkConnectionBroadcastReceiver networkReceiver;
    private GoogleApiClientHelper googleApiHelper;
    private AwarenessHelper awarenessHelper;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();
        // Stored before any other setup so that getContext(), used when building the default
        // environment below, already returns this instance.
        instance = this;

        // Native libraries must be loaded before any encrypted database is opened.
        initSqlCipher();
        Fabric.with(this, new Crashlytics());
        Log.append(new CrashlyticsLogger());
        Intercom.initialize(this, getString(R.string.intercom_client_id),
                getString(R.string.intercom_client_secret));
        JodaTimeAndroid.init(this);

        // Fallback environment built from the prefix in resources; it is used only when no valid
        // stored key exists.
        Environment defaultEnv = new BrandedMojioEnvironment(getContext(),
                MojioEnvironment.fromPrefix(getString(R.string.default_mojio_environment_prefix)));
        // fromKey returns null for an unset or unrecognised key, which selects defaultEnv;
        // whichever environment is chosen is written back to preferences in initEnvironment.
        Environment env = EnvironmentUtils.fromKey(this, Preference.ENVIRONMENT.getValue(this));
        initEnvironment(env != null ? env : defaultEnv);

        // Runs only while no unit has been stored, so a user's later choice is never overwritten.
        if (!Preference.MEASUREMENT_UNIT.isSet(this)) {
            String defaultUnitStr = getString(R.string.default_measurement_unit);
            // If the resource names no known unit, the device locale decides instead: country "US"
            // gives IMPERIAL_US, and any other value, such as "CA" or an empty country, gives
            // METRIC.
            MeasurementUnit defaultUnit = MeasurementUnit.fromKey(defaultUnitStr);
            if (defaultUnit != null) {
                Preference.MEASUREMENT_UNIT.setValue(this, defaultUnit.getKey());
            } else {
                String country = getContext().getResources().getConfiguration().locale.getCountry();
                switch (country) {
                    case "US":
                        Log.i(TAG, "Detected country " + country + ", setting default units to Imperial US");
                        Preference.MEASUREMENT_UNIT.setValue(this, MeasurementUnit.IMPERIAL_US.getKey());
                        break;
                    default:
                        Log.i(TAG, "Detected country " + country + ", setting default units to Metric");
                        Preference.MEASUREMENT_UNIT.setValue(this, MeasurementUnit.METRIC.getKey());
                        break;
                }
            }
        }

        // Built after initEnvironment, which has already created the client, the authenticator and
        // the ObserverManager that depends on them.
        dataPersistenceManager = new DataPersistenceManager(this);
        unitConversionManager = new UnitConversionManager(this);
        permissionManager = new PermissionManager();
        dndManager = new DndManager(this);
        flavourManager = new FlavourManager(this);
        fontManager = new FontManager(this);
        updateServiceManager = new UpdateServiceManager(this);
        networkReceiver = new NetworkConnectionBroadcastReceiver();
        // Routes every activity's lifecycle events to the callbacks below, which drive foreground
        // and background handling.
        registerActivityLifecycleCallbacks(this);

        NotificationUtils.createNotificationChannels(this);
    }

    @Override
    public void onGoogleApiClientConnected(GoogleApiClient apiClient) {
        // awarenessHelper is created in initGoogleApiClient before this listener is registered, so
        // it is set by the time this runs.
        awarenessHelper.start();
    }

    /**
     * Rebuilds the authenticator, the MojioClient and the ObserverManager for the given
     * environment; earlier objects from the getters stay bound to the previous environment.
     */
    private void initEnvironment(@NonNull Environment environment) {
        // Persisting the key makes the selection survive restarts, because onCreate reads it back
        // through EnvironmentUtils.fromKey.
        String environmentName = EnvironmentUtils.getKey(environment);
        Preference.ENVIRONMENT.setValue(this, environmentName);
        Log.d(TAG, "Accounts URL: " + environment.getAccountsUrl());
        Log.d(TAG, "API URL: " + environment.getApiUrl());
        Log.d(TAG, "Push URL: " + environment.getPushUrl());

        // Produces the form "<app name>/<version> (Android <release>)", for example "<app
        // name>/1.2 (Android 9)" for version 1.2 on Android 9.
        String userAgent = getString(R.string.app_name) + "/"
                + DeviceUtils.getAppVersion(this)
                + " (Android " + Build.VERSION.RELEASE + ")";

        authenticator = new MojioAuthenticator(this, environment);
        mojioClient = new MojioClient.Builder(Configs.MOJIO_CLIENT_ID, Configs.MOJIO_CLIENT_SECRET)
                .environment(environment)
                .logging(BuildConfig.DEBUG)
                .authenticator(authenticator)
                .interceptor(new MotionRequestInterceptor(this))
                .gson(GSON)
                .base64Decoder(new AndroidBase64Decoder())
                .timeout(getResources().getInteger(R.integer.connection_timeout))
                .acceptedTenants(MojioEnvironment.PROD.name().equals(environmentName)
                        ? Arrays.asList(getResources().getStringArray(R.array.supported_tenants)) : null)
                .userAgent(userAgent)
                .build();
        // Token expiry is reported back to onAccessTokenExpired below.
        mojioClient.setOnAccessTokenExpiredListener(this);

        // Recreated on each call because it is built around the current client.
        observerManager = new ObserverManager(this, mojioClient);
    }

    private void initSqlCipher() {
        try {
            SQLiteDatabase.loadLibs(this);
        } catch (UnsatisfiedLinkError e) {
            // Only rethrow on a Dalvik VM; other VMs ignore the missing native library
            if ("Dalvik".equals(System.getProperty("java.vm.name"))) {
                throw e;
            }
        }
    }

    @SuppressWarnings("unused")
    public static void setEnvironment(Environment environment) {
        instance.initEnvironment(environment);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static App getContext() {
        return instance;
    }

    public static Gson getGson() {
        return GSON;
    }

    public static MojioClient getMojioClient() {
        return instance.mojioClient;
    }

    public static MojioAuthenticator getAuthenticator() {
        return instance.authenticator;
    }

    public static DataPersistenceManager getDataPersistenceManager() {
        return instance.dataPersistenceManager;
    }

    public static UnitConversionManager getUnitConversionManager() {
        return instance.unitConversionManager;
    }

    public static ObserverManager getObserverManager() {
        return instance.observerManager;
    }

    public static PermissionManager getPermissionManager() {
        return instance.permissionManager;
    }

    public static DndManager getDndManager() {
        return instance.dndManager;
    }

    public static FlavourManager getFlavourManager() {
        return instance.flavourManager;
    }

    public static FontManager getFontManager() {
        return instance.fontManager;
    }

    public static GoogleApiClientHelper getGoogleApiClientHelper() {
        // Builds and connects the helper on first use if onActivityStarted has not already done
        // so.
        if (instance.googleApiHelper == null) {
            instance.initGoogleApiClient();
        }
        return instance.googleApiHelper;
    }

    public static Cupboard getDataManager() {
        // Nothing is cached on the instance; each call asks CupboardFactory.
        return CupboardFactory.cupboard();
    }

    public static UpdateServiceManager getUpdateServiceManager() {
        return instance.updateServiceManager;
    }

    public static void logout(LogoutTask.Callback callback) {
        instance.doLogout(callback);
    }

    /**
     * Synchronized so that overlapping requests, such as a token expiry during a user logout,
     * start at most one task. While a task is running, a non-null callback is added to it and a
     * null callback is dropped. App itself is passed as a callback, so onLogout clears the field
     * once the task reports completion.
     */
    private synchronized void doLogout(LogoutTask.Callback callback) {
        if (logoutTask == null) {
            Log.d(TAG, "Starting new LogoutTask...");
            logoutTask = callback != null
                    ? new LogoutTask(getContext(), this, callback)
                    : new LogoutTask(getContext(), this);
            logoutTask.execute();
        } else {
            Log.d(TAG, "Appending callback to already started LogoutTask...");
            if (callback != null) {
                logoutTask.appendCallback(callback);
            }
        }
    }

    /**
     * The awareness helper is created on the helper's client, and the listener is added before
     * connect so that the connection callback cannot be missed.
     */
    private synchronized void initGoogleApiClient() {
        googleApiHelper = new GoogleApiClientHelper(this);
        awarenessHelper = new AwarenessHelper(this, googleApiHelper.getGoogleApiClient());
        googleApiHelper.addOnConnectedListener(this);
        googleApiHelper.connect();
    }

    @Override
    public void onLogout() {
        // Clearing the field lets the next logout request start a new task.
        logoutTask = null;
    }

    @Override
    public void onAccessTokenExpired() {
        // With a screen resumed, the event lets the UI react to the expired session; with none,
        // logout starts right away with no extra callback.
        if (resumedActivityCount > 0) {
            LocalEventManager.broadcast(this, LocalEvent.SESSION_EXPIRED);
        } else {
            doLogout(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Starting B from A runs B's start (count 2) before A's stop (count 1), so moving between
        // screens never reaches zero.
        activityCount++;
        if (activityCount == 1) {
            Log.i(TAG, "Motion brought to foreground");
            // Recorded at every return to the foreground, not only at process start.
            Preference.SESSION_START_TIME.setValue(this, TimeUtils.getCurrentLocalTime(this));
            // Registered only while in the foreground; it is unregistered when the count returns
            // to zero in onActivityStopped.
            registerReceiver(networkReceiver, NetworkConnectionBroadcastReceiver.newIntentFilter());
            updateServiceManager.start();
        }

        // Attached on every activity start and detached again in onActivityPaused.
        updateServiceManager.attachAll(activity);
        // Reset the app locale to the system locale
        getResources().getConfiguration().locale = Resources.getSystem().getConfiguration().locale;

        // The flag is never set back to true, so this initialization runs only on the first
        // activity start of the process, and only when no helper was built lazily before it.
        if (isFirstInSession) {
            isFirstInSession = false;
            if (googleApiHelper == null) {
                initGoogleApiClient();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivityCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Decremented on pause, so a zero count means no activity is in the resumed state.
        resumedActivityCount--;
        updateServiceManager.detachAll(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityCount--;
        // Zero means no activity is visible; these steps reverse the registration and start made
        // on the first start.
        if (activityCount == 0) {
            Log.i(TAG, "Motion is backgrounded");
            unregisterReceiver(networkReceiver);
            updateServiceManager.stop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
