package io.moj.mobile.android.motion.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import okio.Okio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileInputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.host.Host;
import io.moj.mobile.android.motion.service.awareness.ActivityRecognitionService;
import io.moj.mobile.android.motion.service.connection.ConnectionService;
import io.moj.mobile.android.motion.service.dnd.DndService;
import io.moj.mobile.android.motion.service.gcm.GcmInstanceIDListenerService;
import io.moj.mobile.android.motion.ui.WebViewActivity;
import io.moj.mobile.android.motion.ui.home.HomeActivity;
import io.moj.mobile.android.motion.ui.home.misc.InfoActivity;
import io.moj.mobile.android.motion.ui.login.LoginActivity;
import io.moj.mobile.android.motion.ui.notification.detail.NotificationDetailActivity;
import io.moj.mobile.android.motion.ui.splash.SplashActivity;
import io.moj.mobile.android.motion.ui.splash.whats_new.WhatsNew;
import io.moj.mobile.android.motion.ui.splash.whats_new.WhatsNewActivity;
import io.moj.mobile.android.motion.util.DeviceUtils;
import io.moj.mobile.android.motion.util.NotificationUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration and messages, background refresh,
 * connectivity banner, driving detection, the local cache, and the web and info pages.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private static final String PASSWORD = "secret123";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> mojios = new HashMap<>();
    private Host host;

    /** The splash fetches a push token, stores it, and goes on when the success broadcast arrives. */
    @Test
    public void gcmRegistration() throws Exception {
        host = new Host();
        host.launch(SplashActivity.class, SplashActivity.newIntent(app));
        Activity screen = host.runUntil(a -> a instanceof LoginActivity, 20000);

        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_sender_id), "GCM", null);
        assertEquals(token, Preference.GCM_INSTANCE_ID.getValue(app));
        assertTrue(Host.texts(screen).contains("Sign in"));
    }

    /** With no network the token can't be had; the splash shows the error, and Retry goes on once back online. */
    @Test
    public void gcmRegistrationOffline() throws Exception {
        host = new Host();
        setConnected(false);
        host.launch(SplashActivity.class, SplashActivity.newIntent(app));
        host.run(2000);
        DialogFragment error = dialog();
        assertTrue(Host.texts(error.getDialog()).contains(app.getString(R.string.dialog_message_network_error)));
        assertNull(Preference.GCM_INSTANCE_ID.getValue(app));

        setConnected(true);
        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(a -> a instanceof LoginActivity, 10000) instanceof LoginActivity);
        assertNotNull(Preference.GCM_INSTANCE_ID.getValue(app));
    }

    /** After sign-in the push host holds the ignition and activity observers for this phone's token, renewed when the token is. */
    @Test
    public void pushObserversRegistered() throws Exception {
        user("b2", "14165551302");
        car("b2", "351000000013021", located("Van"));
        signIn("b2", "14165551302");
        String token = Preference.GCM_INSTANCE_ID.getValue(app);
        String observers = Host.http("GET", "/host/observers?owner=bg-b2@example.com", null);
        assertTrue(observers, observers.contains("\"Key\":\"ignition-all\"") && observers.contains("\"Key\":\"activities-all\""));
        assertTrue(observers, observers.contains("{\"Type\":\"ANDROID\",\"DeviceRegistrationId\":\"" + token + "\"}"));

        host.startService(new Intent(app, GcmInstanceIDListenerService.class));
        host.run(2000);
        String renewed = Preference.GCM_INSTANCE_ID.getValue(app);
        observers = Host.http("GET", "/host/observers?owner=bg-b2@example.com", null);
        assertFalse(renewed.equals(token));
        assertTrue(observers, observers.contains(renewed) && !observers.contains(token));
    }

    /** A pushed activity is kept, posted as a notification with its sound, and opens its detail when tapped. */
    @Test
    public void pushMessageNotifies() throws Exception {
        user("b3", "14165551303");
        String vehicleId = car("b3", "351000000013031", located("Van"));
        signIn("b3", "14165551303");
        String activity = Host.http("POST", "/host/activities?owner=bg-b3@example.com", "{\"Type\":\"Announce\","
                + "\"NameMap\":{\"en\":\"Low fuel\"},\"SummaryMap\":{\"en\":\"Van has 10% fuel left\"},"
                + "\"Object\":{\"Type\":\"FuelLevel\"},\"Target\":{\"Type\":\"Vehicle\",\"Id\":\"" + vehicleId + "\",\"Name\":\"Van\"}}");
        host.push("activities-all", activity);
        host.run(1500);

        Notification notification = shadowOf(notifications()).getNotification(R.id.notification_activity);
        assertEquals("Low fuel", shadowOf(notification).getContentTitle().toString());
        assertEquals("Van has 10% fuel left", shadowOf(notification).getContentText().toString());
        assertEquals(Uri.parse(NotificationUtils.SOUND_PATH + R.raw.normal3), notification.sound);
        byte[] picked = Okio.buffer(Okio.source(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(notification.sound))).readByteArray();
        assertArrayEquals(Okio.buffer(Okio.source(new FileInputStream("src/main/res/raw/normal3.wav"))).readByteArray(), picked);
        assertEquals(1, cached(ActivityObject.class).size());

        notification.contentIntent.send();
        Activity detail = host.runUntil(a -> a instanceof NotificationDetailActivity && Host.texts(a).contains("Find a gas station"), 5000);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).containsAll(Arrays.asList("Low fuel", "Find a gas station")));
    }

    /** Ignition refetches the car, a new device refetches the cars, a note stays silent, a connection reaches its service. */
    @Test
    public void pushRouting() throws Exception {
        user("b3r", "14165551313");
        String vanId = car("b3r", "351000000013131", located("Van"));
        signIn("b3r", "14165551313");
        Host.http("PUT", "/host/vehicles/" + vanId, "{\"Name\":\"Van 2\",\"IgnitionState\":{\"Value\":true}}");
        host.push("ignition-all", "{\"Id\":\"" + vanId + "\",\"IgnitionState\":{\"Value\":true}}");
        assertTrue(Host.texts(host.run(1500)).contains("Van 2"));

        String truckId = car("b3r", "351000000013132", "{\"Name\":\"Truck\"}");
        String truckMojio = mojios.get(truckId);
        host.push("activities-all", "{\"Type\":\"Add\",\"Object\":{\"Type\":\"TelematicDevice\",\"Id\":\"" + truckMojio + "\"},"
                + "\"Origin\":{\"Type\":\"TelematicDevice\",\"Id\":\"" + truckMojio + "\"}}");
        assertEquals("MOJIO_UPDATED", awaitService(ConnectionService.class).getStringExtra("EXTRA_EVENT"));
        assertEquals(2, cached(Vehicle.class).size());

        host.push("activities-all", "{\"Type\":\"Announce\",\"NameMap\":{\"en\":\"Service message\"},\"Object\":{\"Type\":\"Note\"},"
                + "\"Target\":{\"Type\":\"Vehicle\",\"Id\":\"" + vanId + "\"}}");
        host.push("connection-" + truckId, "{\"Id\":\"" + truckId + "\",\"MojioId\":\"" + truckMojio + "\"}");
        assertEquals("SUCCEEDED", awaitService(ConnectionService.class).getStringExtra("EXTRA_EVENT"));
        assertEquals(2, cached(ActivityObject.class).size());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    /** A push while nobody is signed in is dropped, and so is one whose entity is not JSON. */
    @Test
    public void pushDropped() throws Exception {
        user("b3d", "14165551323");
        host.push("activities-all", "{\"Type\":\"Announce\",\"NameMap\":{\"en\":\"Low fuel\"},\"Object\":{\"Type\":\"FuelLevel\"},"
                + "\"Target\":{\"Type\":\"Vehicle\",\"Id\":\"v1\"}}");
        host.run(1000);
        signIn("b3d", "14165551323");
        host.push("activities-all", "{\"Type\":");
        host.run(1000);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(cached(ActivityObject.class).isEmpty());
    }

    /** A car changed on the server reaches the home screen through the web socket, and by polling once the socket drops. */
    @Test
    public void foregroundRefresh() throws Exception {
        user("b4", "14165551304");
        String vehicleId = car("b4", "351000000013041", located("Van"));
        signIn("b4", "14165551304");
        Host.http("PUT", "/host/vehicles/" + vehicleId, "{\"Name\":\"Truck\"}");
        List<String> texts = Host.texts(tick());
        assertTrue(texts.toString(), texts.contains("Truck"));

        assertEquals("{\"Message\":\"2 web sockets were closed.\"}", Host.http("DELETE", "/host/ws?owner=bg-b4@example.com", null));
        Host.http("PUT", "/host/vehicles/" + vehicleId, "{\"Name\":\"Lorry\"}");
        texts = Host.texts(tick());
        assertTrue(texts.toString(), texts.contains("Lorry"));
    }

    /** Losing the connection shows the banner on home; getting it back dismisses it. */
    @Test
    public void connectivityBanner() throws Exception {
        user("b5", "14165551305");
        car("b5", "351000000013051", located("Van"));
        signIn("b5", "14165551305");
        String banner = app.getString(R.string.error_no_internet_connection);

        setConnected(false);
        List<String> texts = Host.texts(host.run(1000));
        assertTrue(texts.toString(), texts.contains(banner));
        setConnected(true);
        assertFalse(Host.texts(host.run(1500)).contains(banner));
    }

    /**
     * A trip recognised while the user's fixes follow a car with DND on silences the phone; another car's ignition off
     * leaves it silent, that car's ignition off restores the ringer.
     */
    @Test
    public void drivingSilencesPhone() throws Exception {
        user("b6", "14165551306");
        String vanId = car("b6", "351000000013061", located("Van"));
        String miataId = car("b6", "351000000013062", "{\"Name\":\"Miata\",\"Location\":{\"Lat\":43.70,\"Lng\":-79.30,\"Status\":[\"LOCKED\"]}}");
        AudioManager audio = driveWithDnd("b6", "14165551306", vanId);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        host.push("ignition-all", "{\"Id\":\"" + miataId + "\",\"IgnitionState\":{\"Value\":false}}");
        host.run(1500);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        host.push("ignition-all", "{\"Id\":\"" + vanId + "\",\"IgnitionState\":{\"Value\":false}}");
        host.run(1500);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /** A result off the vehicle mid-trip leaves the trip on; five minutes with none in it end the trip and restore the ringer. */
    @Test
    public void drivingEndsWhenNoLongerInVehicle() throws Exception {
        user("b6e", "14165551326");
        String vanId = car("b6e", "351000000013261", located("Van"));
        AudioManager audio = driveWithDnd("b6e", "14165551326", vanId);
        host.startService(recognised(new DetectedActivity(DetectedActivity.STILL, 90)));
        host.run(1500);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        passTime(Duration.ofMinutes(5));
        host.startService(recognised(new DetectedActivity(DetectedActivity.STILL, 90)));
        host.run(1500);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /** Without the DND policy access the service stops at once, leaving the ringer and location alone. */
    @Test
    public void drivingWithoutPolicyAccess() throws Exception {
        signIn("b6n", "14165551316");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        host.startService(recognised(90));
        host.startService(awaitService(DndService.class));
        host.run(1000);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
    }

    /** Responses are kept in the database and read back on screen; a car deleted elsewhere is removed. */
    @Test
    public void localCache() throws Exception {
        user("b7", "14165551307");
        car("b7", "351000000013071", located("Van"));
        String truckId = car("b7", "351000000013072", "{\"Name\":\"Truck\",\"Location\":{\"Lat\":43.6,\"Lng\":-79.4}}");
        Activity home = signIn("b7", "14165551307");
        assertEquals(2, cached(Vehicle.class).size());
        assertEquals(1, cached(User.class).size());
        assertTrue(Host.texts(home).toString(), Host.texts(home).contains("Van") || Host.texts(home).contains("Truck"));

        Host.api("bg-b7@example.com", PASSWORD, "DELETE", "vehicles/" + truckId, null);
        tick();
        List<Vehicle> left = cached(Vehicle.class);
        assertEquals(1, left.size());
        assertEquals("Van", left.get(0).getName());
    }

    /** This version (2.16) has no what's new, so home comes up without it; the 2.1 page, as home starts it, shows and closes on Continue. */
    @Test
    public void whatsNew() throws Exception {
        Activity home = signIn("w1", "14165551331");
        assertTrue(home instanceof HomeActivity);
        assertNull(WhatsNew.get(app));

        host.launch(WhatsNewActivity.class, WhatsNewActivity.newIntent(app, WhatsNew.VERSION_2_1));
        Activity page = host.run(500);
        assertTrue(Host.texts(page).containsAll(Arrays.asList(app.getString(R.string.whats_new_title_2_1), app.getString(R.string.whats_new_heading_2_1))));
        page.findViewById(R.id.btn_continue).performClick();
        assertTrue(host.run(1000) instanceof HomeActivity);
        assertEquals(DeviceUtils.getAppVersion(app), Preference.WHATS_NEW_VERSION.getValue(app));
    }

    /** The drawer's Data privacy opens the web page with its title; Up closes it. */
    @Test
    public void webPage() throws Exception {
        Activity page = drawer(signIn("w2", "14165551332"), R.string.nav_data_privacy);
        assertTrue(page instanceof WebViewActivity);
        assertTrue(Host.texts(page).contains(app.getString(R.string.nav_data_privacy)));
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(app.getString(R.string.data_privacy_url), shadowOf(web).getLastLoadedUrl());
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(host.run(1000) instanceof HomeActivity);
    }

    /** The drawer's Additional info shows two paragraphs whose links open the browser. */
    @Test
    public void additionalInfo() throws Exception {
        Activity page = drawer(signIn("w3", "14165551333"), R.string.nav_info);
        assertTrue(page instanceof InfoActivity);
        TextView first = page.findViewById(R.id.txt_info1);
        assertTrue(Host.texts(page).contains(app.getString(R.string.nav_info)));
        assertTrue(first.getText().toString().contains(app.getString(R.string.settings_information_link1)));
        ((Spanned) first.getText()).getSpans(0, first.length(), ClickableSpan.class)[0].onClick(first);
        host.run(500);
        assertEquals(Uri.parse(app.getString(R.string.info_url1)), host.outside.get(host.outside.size() - 1).getData());
    }

    /** Registers the user "bg-tag" with the phone digits on the cloud, as signing up elsewhere would. */
    private void user(String tag, String phone) throws Exception {
        host = new Host();
        Host.register("bg-" + tag + "@example.com", PASSWORD, phone);
    }

    /** Signs in from the app's start as the user "bg-tag" (registered here unless already). */
    private Activity signIn(String tag, String phone) throws Exception {
        if (host == null) {
            user(tag, phone);
        }
        return host.signIn(phone, PASSWORD);
    }

    /** A device claimed by the user "bg-tag", its car put in the given state (as the device reports it); returns the car's id. */
    private String car(String tag, String imei, String state) throws Exception {
        String mojio = Host.http("POST", "/host/mojios?owner=bg-" + tag + "@example.com", "{\"IMEI\":\"" + imei + "\"}");
        String vehicleId = mojio.replaceAll(".*\"VehicleId\":\"([^\"]+)\".*", "$1");
        mojios.put(vehicleId, mojio.replaceAll(".*\"Id\":\"([^\"]+)\".*", "$1"));
        Host.http("PUT", "/host/vehicles/" + vehicleId, state);
        return vehicleId;
    }

    /** A car's state as its device reports it now: named, at a GPS-locked spot. */
    private static String located(String name) {
        String now = Instant.now().toString();
        return "{\"Name\":\"" + name + "\",\"LastContactTime\":\"" + now + "\",\"GatewayTime\":\"" + now
                + "\",\"Location\":{\"Lat\":43.65,\"Lng\":-79.38,\"Status\":[\"LOCKED\"]}}";
    }

    /** Runs the phone until the app starts the service, and returns the intent it was started with (not carried out). */
    private Intent awaitService(Class<?> service) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (next.getComponent().getClassName().equals(service.getName())) {
                    return next;
                }
                host.startService(next);
            }
            Thread.sleep(50);
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** Opens the drawer on home and taps the item with the title; returns the screen reached. */
    private Activity drawer(Activity home, int title) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.layout_drawer)).openDrawer(GravityCompat.START);
        host.run(500);
        RecyclerView items = home.findViewById(R.id.container_nav).findViewById(R.id.recycler);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            TextView text = row.findViewById(R.id.txt_title);
            if (text != null && text.getText().toString().equals(app.getString(title))) {
                row.findViewById(R.id.container_nav_item).performClick();
            }
        }
        return host.run(1000);
    }

    /** The car's device reports it driving now, ignition on, at the spot. */
    private void driving(String vehicleId) throws Exception {
        String now = Instant.ofEpochMilli(TimeUtils.getCurrentLocalTime(app)).toString();
        Host.http("PUT", "/host/vehicles/" + vehicleId, "{\"IgnitionState\":{\"Value\":true},\"Battery\":{\"Connected\":true},"
                + "\"LastContactTime\":\"" + now + "\",\"GatewayTime\":\"" + now + "\"}");
        Thread.sleep(20);
    }

    /**
     * Signs in the user "bg-tag" (registered, with the car) with DND on for the car and the policy access granted, the
     * ringer on; then the car drives, recognised with the phone in it and the phone's fixes following it (the phone goes silent).
     */
    private AudioManager driveWithDnd(String tag, String phone, String vehicleId) throws Exception {
        signIn(tag, phone);
        Host.api("bg-" + tag + "@example.com", PASSWORD, "PUT", "users/" + Preference.PRIMARY_USER.getValue(app)
                + "/storage/" + StorageHelper.KEY_DND_SETTINGS_MAP, App.getGson().toJson("{\"" + vehicleId + "\":true}"));
        shadowOf(notifications()).setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        driving(vehicleId);
        host.startService(recognised(90));
        host.run(1500);
        fix();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        driving(vehicleId);
        fix();
        return audio;
    }

    /** Play services' activity recognition result for the phone being in a vehicle with the confidence. */
    private Intent recognised(int confidence) {
        return recognised(new DetectedActivity(DetectedActivity.IN_VEHICLE, confidence));
    }

    /** Play services' activity recognition result for the activity. */
    private Intent recognised(DetectedActivity activity) {
        long time = TimeUtils.getCurrentLocalTime(app);
        return ActivityRecognitionService.newIntent(app).putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(activity, time, SystemClock.elapsedRealtime()));
    }

    /** The phone's GPS reports an accurate fix at the car's spot. */
    private void fix() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(43.65);
        location.setLongitude(-79.38);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations()).simulateLocation(location);
        host.run(1500);
    }

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The dialog fragment that the current screen shows. */
    private DialogFragment dialog() {
        for (Fragment fragment : ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments()) {
            for (Fragment f : fragment.getChildFragmentManager().getFragments()) {
                if (f instanceof DialogFragment) {
                    return (DialogFragment) f;
                }
            }
            if (fragment instanceof DialogFragment) {
                return (DialogFragment) fragment;
            }
        }
        throw new AssertionError("No dialog on " + host.current());
    }

    /** Lets the home screen's refresh period pass on the phone's clock. */
    private Activity tick() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.home_vehicle_polling_period_ms)));
        return host.run(2000);
    }

    /**
     * Lets the time pass on the phone: its looper runs on, and the clock the app reads (the host's real clock plus the
     * app's offset to the cloud's time, which the stand-in cloud's replies leave as it is) moves on as well.
     */
    private void passTime(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Preference.LOCAL_TIME_OFFSET.setValue(app, Preference.LOCAL_TIME_OFFSET.getLongValue(app) + time.toMillis());
    }

    /** What the app's database holds for the entity, read through its content provider. */
    private <T> List<T> cached(Class<T> entity) {
        return App.getDataManager().withContext(app).query(ContentUri.forEntity(entity), entity).list();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void setConnected(boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
