package io.moj.mobile.android.motion.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.model.MeasurementUnit;
import io.moj.mobile.android.motion.host.Host;
import io.moj.mobile.android.motion.ui.settings.SettingsActivity;
import io.moj.mobile.android.motion.ui.shared.CarPickerFragment;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;
import io.moj.mobile.android.motion.ui.widget.Slider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Account, geofence and notification settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private static final String PASSWORD = "secret123";
    /** The longest wait for a screen to show its result (the host may be slow; it returns as soon as it shows). */
    private static final int WAIT = 20000;
    private Host host;
    private String user;
    private final List<String> cars = new ArrayList<>();

    /** A blank name is refused; "Ann Marie Lee" is split at the first space and kept by the cloud. */
    @Test
    public void editName() throws Exception {
        Activity settings = account(start("set-name", "14165550301"));
        assertTrue(Host.texts(settings).contains("Add your name"));
        settings.findViewById(R.id.container_name).performClick();
        refused(settings, "   ", "The name cannot be empty.");
        edit(settings, "Ann Marie Lee");
        shows(settings, "Ann Marie Lee");
        await("me", "\"FirstName\":\"Ann\",\"LastName\":\"Marie Lee\"");
    }

    /** A malformed address is refused; a new one replaces the old on the cloud and the screen. */
    @Test
    public void changeEmail() throws Exception {
        Activity settings = account(start("set-mail", "14165550302"));
        settings.findViewById(R.id.container_email).performClick();
        refused(settings, "set-mail.example.com", "Please enter a valid email address.");
        edit(settings, "set-mail2@example.com");
        shows(settings, "set-mail2@example.com");
        user = "set-mail2";
        assertFalse(await("me", "\"Emails\":[{\"Address\":\"set-mail2@example.com\"").contains("set-mail@example.com"));
    }

    /** The user's own number is refused; a new one is verified by the texted PIN and replaces it. */
    @Test
    public void changePhone() throws Exception {
        Activity settings = account(start("set-phone", "14165550303"));
        settings.findViewById(R.id.container_phone).performClick();
        refused(settings, "416 555 0303", "This is already your phone number.");
        edit(settings, "416 555 0313");
        Activity sms = host.runUntil(a -> a.findViewById(R.id.edit_pin) != null, WAIT);
        assertTrue(Host.texts(sms).contains("Enter the code we sent to +1 416-555-0313."));
        Host.typePin(sms, Host.pin("14165550313"));
        host.runUntil(a -> a == settings, WAIT);
        shows(settings, "+1 416-555-0313");
        assertFalse(await("me", "\"PhoneNumbers\":[{\"PhoneNumber\":\"14165550313\",\"Verified\":true}]").contains("14165550303"));
    }

    /** An address another account holds is refused by the cloud; a short number by the app. */
    @Test
    public void emailTakenAndShortPhone() throws Exception {
        Activity settings = account(start("set-taken", "14165550306"));
        Host.register("set-other@example.com", PASSWORD, "14165550307");
        settings.findViewById(R.id.container_email).performClick();
        refused(settings, "set-other@example.com", "An account already exists with this email.");
        press(dialog(settings, EditTextDialogFragment.TAG), DialogInterface.BUTTON_NEGATIVE);
        settings.findViewById(R.id.container_phone).performClick();
        refused(settings, "5550", "The phone number is too short.");
        assertTrue(api("GET", "me", null).contains("\"Emails\":[{\"Address\":\"set-taken@example.com\""));
    }

    /** Imperial (US) is chosen; the home screen's last trip redraws from km to miles. */
    @Test
    public void measurementUnits() throws Exception {
        setUp("set-units", "14165550304", "350000000000304");
        Host.http("POST", "/host/vehicles/" + cars.get(0) + "/trips", "{\"StartTimestamp\":\"2024-05-01T10:00:00.000Z\","
                + "\"EndTimestamp\":\"2024-05-01T10:25:00.000Z\",\"Duration\":1500000,\"Distance\":{\"Value\":16.1,"
                + "\"BaseValue\":16.1,\"DistanceUnit\":\"KILOMETERS\",\"BaseDistanceUnit\":\"KILOMETERS\"}}");
        Activity home = host.signIn("14165550304", PASSWORD);
        shows(home, "16.1", "km");
        Activity settings = account(home);
        assertTrue(Host.texts(settings).contains("Metric"));
        settings.findViewById(R.id.container_unit).performClick();
        DialogFragment units = dialog(settings, "UnitSelectorDialogFragment");
        ((AlertDialog) units.getDialog()).getListView().performItemClick(null, 1, 1);
        press(units, DialogInterface.BUTTON_POSITIVE);
        shows(settings, "Imperial (US)");
        assertEquals("IMPERIAL_US", Preference.MEASUREMENT_UNIT.getValue(settings));
        settings.onBackPressed();
        host.runUntil(a -> a == home, WAIT);
        shows(home, "10.0", "Miles");
    }

    /** A wrong password is refused; the right one deletes the account and the app is back at the start. */
    @Test
    public void deleteAccount() throws Exception {
        Activity settings = account(start("set-delete", "14165550305"));
        settings.findViewById(R.id.container_delete_account).performClick();
        shows(settings, "Deleting your account removes all of your cars, trips and settings. This cannot be undone.");
        settings.findViewById(R.id.btn_delete).performClick();
        shows(settings, "Show");
        Host.type(settings.findViewById(R.id.edit_password), "wrong-pass");
        settings.findViewById(R.id.btn_delete).performClick();
        shows(settings, "Invalid credentials.");
        Host.type(settings.findViewById(R.id.edit_password), PASSWORD);
        settings.findViewById(R.id.btn_delete).performClick();
        Activity start = host.runUntil(a -> a.findViewById(R.id.txt_sign_in) != null, WAIT);
        shows(start, "Sign up", "Sign in");
        assertTrue(Host.http("POST", "/oauth2/token", "grant_type=password&username=set-delete@example.com&password=" + PASSWORD)
                .contains("invalid_grant"));
    }

    /** Three geofences are listed by name; two are selected and deleted, on the cloud too. */
    @Test
    public void geofenceListAndBulkDelete() throws Exception {
        Activity home = start("set-fences", "14165550311", "350000000000311");
        for (String name : new String[] {"Work", "Home", "School"}) {
            fence(name);
        }
        Activity settings = drawer(home, "Geofences");
        shows(settings, "Home", "School", "Work");
        assertEquals(Arrays.asList("Home", "School", "Work"), Host.texts(settings).subList(3, 6));
        row(settings, "Home").findViewById(R.id.img_icon).performClick();
        row(settings, "School").findViewById(R.id.img_icon).performClick();
        shows(settings, "2 selected");
        settings.findViewById(R.id.btn_delete).performClick();
        press(dialog(settings, "TAG_REMOVAL_CONFIRMATION_DIALOG"), DialogInterface.BUTTON_POSITIVE);
        shows(settings, "2 removed");
        assertFalse(Host.texts(settings).contains("Home") || Host.texts(settings).contains("School"));
        String fences = api("GET", "geofences", null);
        assertTrue(fences, fences.contains("Work") && !fences.contains("Home") && !fences.contains("School"));
    }

    /**
     * Saving without a name asks for one; a fence named Office, alerts off, radius dragged to 1.71 mi,
     * centre panned, for the Van only, sound Chime is created; then renamed and saved from the back prompt.
     */
    @Test
    public void createAndEditGeofence() throws Exception {
        host = new Host();
        Preference.MEASUREMENT_UNIT.setValue(RuntimeEnvironment.getApplication(), MeasurementUnit.IMPERIAL_US.getKey());
        Activity settings = drawer(start("set-fence", "14165550312", "350000000000312", "350000000000313"), "Geofences");
        Host.tap(settings, "Add a geofence");
        shows(settings, "Add a name", "All cars");
        settings.findViewById(R.id.btn_save).performClick();
        DialogFragment missing = dialog(settings, "AlertDialogFragment");
        assertTrue(Host.texts(missing.getDialog()).contains("Please give this geofence a name."));
        press(missing, DialogInterface.BUTTON_POSITIVE);
        edit(settings, "Office");
        settings.findViewById(R.id.container_alert).performClick();
        Slider slider = settings.findViewById(R.id.slider_radius);
        assertEquals("0.10 mi", description(slider));
        drag(slider, 0.75f);
        assertEquals("1.71 mi", description(slider));
        map(settings).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(43.70, -79.40)));
        settings.findViewById(R.id.container_geofence_car_selector).performClick();
        DialogFragment picker = dialog(settings, CarPickerFragment.TAG);
        click(picker.getDialog().getWindow().getDecorView(), "Coupe");
        for (View v : children(picker.getDialog().findViewById(R.id.toolbar))) {
            if (v instanceof ImageButton) v.performClick();
        }
        settings.findViewById(R.id.container_geofence_sound_selector).performClick();
        DialogFragment sound = dialog(settings, "SettingsGeofenceSoundSwitchDialogFragment");
        ((AlertDialog) sound.getDialog()).getListView().performItemClick(null, 4, 4);
        press(sound, DialogInterface.BUTTON_POSITIVE);
        shows(settings, "Office", "Chime", "Van");
        settings.findViewById(R.id.btn_save).performClick();
        shows(settings, "Add a geofence", "Office", "Van");
        String fence = await("geofences", "\"Name\":\"Office\"");
        assertTrue(fence, fence.contains("\"NotificationSetting\":\"NEVER\"") && fence.contains("\"Lat\":43.7,\"Lng\":-79.4")
                && fence.contains("\"Value\":2750.0") && fence.contains("\"VehicleIds\":[\"" + cars.get(0) + "\"]"));
        String id = fence.replaceAll(".*\"Id\":\"([^\"]+)\".*", "$1");
        assertTrue(await("users/" + userId() + "/storage/Motion.Sound.Geofences", "Chime").contains(id));

        Host.tap(settings, "Office");
        shows(settings, "Office", "Chime");
        settings.findViewById(R.id.container_geofence_name).performClick();
        edit(settings, "Head office");
        // The same cars confirmed in the picker keep the rename unsaved.
        settings.findViewById(R.id.container_geofence_car_selector).performClick();
        picker = dialog(settings, CarPickerFragment.TAG);
        for (View v : children(picker.getDialog().findViewById(R.id.toolbar))) {
            if (v instanceof ImageButton) v.performClick();
        }
        settings.onBackPressed();
        DialogFragment unsaved = dialog(settings, "AlertDialogFragment");
        assertTrue(Host.texts(unsaved.getDialog()).contains("You have unsaved changes. Save them before leaving?"));
        press(unsaved, DialogInterface.BUTTON_POSITIVE);
        shows(settings, "Add a geofence", "Head office");
        await("geofences/" + id, "\"Name\":\"Head office\"");
    }

    /** A name over 50 characters is refused; Discard on the back prompt leaves the fence unchanged. */
    @Test
    public void geofenceNameLimitAndDiscard() throws Exception {
        Activity home = start("set-fence2", "14165550314", "350000000000314");
        fence("Gym");
        Activity settings = drawer(home, "Geofences");
        shows(settings, "Gym");
        Host.tap(settings, "Gym");
        shows(settings, "Alerts");
        settings.findViewById(R.id.container_geofence_name).performClick();
        refused(settings, new String(new char[51]).replace('\0', 'g'), "Must be 50 characters or fewer.");
        press(dialog(settings, EditTextDialogFragment.TAG), DialogInterface.BUTTON_NEGATIVE);
        settings.findViewById(R.id.container_alert).performClick();
        settings.onBackPressed();
        press(dialog(settings, "AlertDialogFragment"), DialogInterface.BUTTON_NEGATIVE);
        shows(settings, "Add a geofence");
        String fences = api("GET", "geofences", null);
        assertTrue(fences, fences.contains("\"Name\":\"Gym\",\"NotificationSetting\":\"ALWAYS\""));
    }

    /** Of two cars the Coupe is picked; defaults are created, trip start is switched off, contextual sounds too. */
    @Test
    public void notificationList() throws Exception {
        Activity settings = drawer(start("set-notes", "14165550321", "350000000000321", "350000000000322"), "Notifications");
        shows(settings, "Coupe", "Van");
        Host.tap(settings, "Coupe");
        SwitchCompat tripStart = waitForSettings(settings);
        shows(settings, "Enabled", "Trip started", "Low fuel");
        String coupe = cars.get(1);
        await("vehicles/" + coupe + "/activities/settings", "\"EnableTripStartActivity\":true");
        settings.findViewById(R.id.container_trip_start).performClick();
        assertFalse(tripStart.isChecked());
        assertTrue(await("vehicles/" + coupe + "/activities/settings", "\"EnableTripStartActivity\":false").contains("\"EnableLowFuelActivity\":true"));
        settings.findViewById(R.id.container_contextual_sounds).performClick();
        shows(settings, "Disabled");
        assertTrue(await("users/" + userId() + "/storage/Motion.Sound.Vehicles", "\\\"UseDefault\\\":true}}").contains(coupe));
    }

    /** Low fuel gets the Alarm pulse sound and is switched off; the list then shows it off. */
    @Test
    public void notificationTypeSwitchAndSound() throws Exception {
        Activity settings = notifications("set-fuel", "14165550323", "350000000000323");
        Host.tap(settings, "Low fuel");
        shows(settings, "Alerts on", "Alarm pulse");
        Host.tap(settings, "Alarm pulse");
        await("users/" + userId() + "/storage/Motion.Sound.Vehicles", "\\\"LowFuel\\\":{\\\"Sound\\\":\\\"AlarmPulse\\\",\\\"UseDefault\\\":false}");
        settings.findViewById(R.id.container_master_switch).findViewById(R.id.switch_value).performClick();
        await("vehicles/" + cars.get(0) + "/activities/settings", "\"EnableLowFuelActivity\":false");
        shows(settings, "Alerts off");
        settings.onBackPressed();
        shows(settings, "Trip started");
        List<String> texts = Host.texts(settings);
        assertEquals("Off", texts.get(texts.indexOf("Low fuel") + 1));
    }

    /** A limit above the car's top speed is refused; 70 mph is saved with its unit and shown. */
    @Test
    public void speedLimitAlert() throws Exception {
        host = new Host();
        Preference.MEASUREMENT_UNIT.setValue(RuntimeEnvironment.getApplication(), MeasurementUnit.IMPERIAL_US.getKey());
        Activity settings = notifications("set-speed", "14165550324", "350000000000324");
        Host.tap(settings, "Speed limit");
        shows(settings, "75 mph");
        settings.findViewById(R.id.container_settings_custom_notification).performClick();
        refused(settings, "200", "The speed cannot be more than 190 mph.");
        edit(settings, "70");
        shows(settings, "70 mph");
        await("vehicles/" + cars.get(0) + "/activities/settings", "\"SpeedThreshold\":{\"SpeedUnit\":\"MILES_PER_HOUR\",\"Value\":70.0}");
    }

    /** An empty limit and one that rounds to zero are refused, and nothing is sent. */
    @Test
    public void speedLimitChecks() throws Exception {
        Activity settings = notifications("set-speed2", "14165550325", "350000000000325");
        Host.tap(settings, "Speed limit");
        shows(settings, "Speed limit");
        settings.findViewById(R.id.container_settings_custom_notification).performClick();
        refused(settings, "", "Please enter a number.");
        refused(settings, "0.4", "The speed must be greater than zero.");
        assertFalse(api("GET", "vehicles/" + cars.get(0) + "/activities/settings", null).contains("SpeedThreshold"));
    }

    /** High sensitivity fails while the car is parked; once it reports driving, Retry applies it to the device. */
    @Test
    public void disturbanceSensitivity() throws Exception {
        Activity settings = notifications("set-shake", "14165550326", "350000000000326");
        Host.tap(settings, "Disturbance");
        shows(settings, "Alerts off");
        settings.findViewById(R.id.container_master_switch).findViewById(R.id.switch_value).performClick();
        shows(settings, "Alerts on", "High");
        await("vehicles/" + cars.get(0) + "/activities/settings", "\"EnableDisturbanceActivity\":true");
        Host.tap(settings, "High");
        DialogFragment failed = dialog(settings, "AlertDialogFragment");
        assertTrue(Host.texts(failed.getDialog()).contains("The change could not be saved. Please try again."));
        assertTrue(radio(settings, "Medium").isChecked());
        String now = "\"" + Instant.now() + "\"";
        Host.http("PUT", "/host/vehicles/" + cars.get(0), "{\"IgnitionState\":{\"Value\":true},\"GatewayTime\":" + now + "}");
        press(failed, DialogInterface.BUTTON_POSITIVE);
        String mojio = api("GET", "vehicles/" + cars.get(0), null).replaceAll(".*\"MojioId\":\"([^\"]+)\".*", "$1");
        await("mojios/" + mojio + "/configuration", "\"DisturbanceThreshold\":\"HIGH\"");
        host.runUntil(a -> radio(settings, "High").isChecked(), WAIT);
        assertTrue(radio(settings, "High").isChecked());
    }

    /** Registers the user with a car for each IMEI, signs in from the app's start and returns the home screen. */
    private Activity start(String name, String phone, String... imeis) throws Exception {
        setUp(name, phone, imeis);
        return host.signIn(phone, PASSWORD);
    }

    private void setUp(String name, String phone, String... imeis) throws Exception {
        host = host != null ? host : new Host();
        user = name;
        Host.register(name + "@example.com", PASSWORD, phone);
        for (int i = 0; i < imeis.length; i++) {
            cars.add(car(imeis[i], "{\"Name\":\"" + (i == 0 ? "Van" : "Coupe") + "\"}"));
        }
    }

    /** Claims a device for the user and reports the car's state as it would, parked just now; returns the vehicle id. */
    private String car(String imei, String state) throws Exception {
        String mojio = Host.http("POST", "/host/mojios?owner=" + user + "@example.com", "{\"IMEI\":\"" + imei + "\"}");
        String id = mojio.replaceAll(".*\"VehicleId\":\"([^\"]+)\".*", "$1");
        String now = "\"" + Instant.now() + "\"";
        Host.http("PUT", "/host/vehicles/" + id, state.replaceFirst("\\{", "{\"GatewayTime\":" + now + ",\"LastContactTime\":" + now
                + ",\"Location\":{\"Lat\":43.65,\"Lng\":-79.38,\"Status\":[\"LOCKED\"],\"Timestamp\":" + now + "},"
                + "\"Battery\":{\"Connected\":true},\"IgnitionState\":{\"Value\":false},"));
        return id;
    }

    /** The user's request to the cloud's API, as with curl. */
    private String api(String method, String path, String json) throws Exception {
        return Host.api(user + "@example.com", PASSWORD, method, path, json);
    }

    /** Runs the app until the cloud's answer to the user's GET holds the text; returns that answer. */
    private String await(String path, String text) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        String body = api("GET", path, null);
        while (!body.contains(text) && System.currentTimeMillis() < end) {
            host.run(200);
            body = api("GET", path, null);
        }
        assertTrue(body, body.contains(text));
        return body;
    }

    /** Runs the app until the screen shows all the texts. */
    private void shows(Activity activity, String... texts) throws Exception {
        host.runUntil(a -> Host.texts(activity).containsAll(Arrays.asList(texts)), WAIT);
        assertTrue(Host.texts(activity).toString(), Host.texts(activity).containsAll(Arrays.asList(texts)));
    }

    private String userId() throws Exception {
        return api("GET", "me", null).replaceAll(".*\"Id\":\"([^\"]+)\".*", "$1");
    }

    /** A geofence the user made earlier (another phone), 200 m around a point. */
    private void fence(String name) throws Exception {
        api("POST", "geofences", "{\"Name\":\"" + name + "\",\"NotificationSetting\":\"ALWAYS\",\"Region\":{\"Type\":\"CIRCLE\","
                + "\"Lat\":43.6,\"Lng\":-79.4,\"Radius\":{\"Value\":200,\"BaseValue\":200,\"DistanceUnit\":\"METERS\","
                + "\"BaseDistanceUnit\":\"METERS\"}}}");
    }

    /** Taps the account header of the home screen's drawer. */
    private Activity account(Activity home) throws Exception {
        home.findViewById(R.id.container_account).performClick();
        return host.runUntil(a -> a instanceof SettingsActivity, WAIT);
    }

    /** A user with one car opens the notification settings from the drawer, which go straight to that car's list. */
    private Activity notifications(String name, String phone, String imei) throws Exception {
        Activity settings = drawer(start(name, phone, imei), "Notifications");
        waitForSettings(settings);
        return settings;
    }

    /** Waits until the list shows the car's settings (the defaults made on first opening): trip start on. */
    private SwitchCompat waitForSettings(Activity settings) throws Exception {
        host.runUntil(a -> a.findViewById(R.id.container_trip_start) != null, WAIT);
        SwitchCompat tripStart = settings.findViewById(R.id.container_trip_start).findViewById(R.id.switch_value);
        host.runUntil(a -> tripStart.isChecked() && Host.texts(a).contains("Low fuel"), WAIT);
        assertTrue(tripStart.isChecked());
        return tripStart;
    }

    /** Opens the home screen's navigation drawer, scrolls to the item and taps it; returns the screen reached. */
    private Activity drawer(Activity home, String item) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.layout_drawer)).openDrawer(GravityCompat.START, false);
        RecyclerView list = home.findViewById(R.id.container_nav).findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            host.run(100);
            for (View child : children(list)) {
                View row = child.findViewById(R.id.container_nav_item);
                if (row != null && item.contentEquals(((TextView) row.findViewById(R.id.txt_title)).getText())) {
                    row.performClick();
                    return host.runUntil(a -> a != home, WAIT);
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
        }
        throw new AssertionError("No drawer item " + item);
    }

    /** Types into the open edit dialog, presses its positive button and waits until the dialog has closed. */
    private void edit(Activity activity, String text) throws Exception {
        DialogFragment dialog = type(activity, text);
        host.runUntil(a -> !dialog.isAdded(), WAIT);
        assertFalse(dialog.isAdded());
    }

    /** Types into the open edit dialog, presses its positive button and waits until the dialog shows the message. */
    private void refused(Activity activity, String text, String message) throws Exception {
        DialogFragment dialog = type(activity, text);
        host.runUntil(a -> dialog.getDialog() != null && Host.texts(dialog.getDialog()).contains(message), WAIT);
        assertTrue(message, Host.texts(dialog.getDialog()).contains(message));
    }

    private DialogFragment type(Activity activity, String text) throws Exception {
        DialogFragment dialog = dialog(activity, EditTextDialogFragment.TAG);
        Host.type(dialog.getDialog().findViewById(R.id.edit), text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    /** The map shown in the screen's map fragment. */
    private GoogleMap map(Activity activity) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof SupportMapFragment) ((SupportMapFragment) child).getMapAsync(m -> map[0] = m);
            }
        }
        host.run(100);
        return map[0];
    }

    /** Drags the slider's thumb from its start to the fraction of its track, as a finger would. */
    private void drag(Slider slider, float fraction) throws Exception {
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        float left = slider.getPaddingLeft();
        float x = left + fraction * (slider.getWidth() - left - slider.getPaddingRight());
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        host.run(300);
    }

    /** The text the slider draws above its thumb. */
    private static String description(Slider slider) {
        return ((Slider.ValueDescriptionProvider) ReflectionHelpers.getField(slider, "valueDescriptionProvider")).getDescription(slider.getValue());
    }

    private static CompoundButton radio(Activity activity, String text) {
        return row(activity.getWindow().getDecorView(), text).findViewById(R.id.radio);
    }

    private static View row(Activity activity, String text) {
        return row(activity.getWindow().getDecorView(), text);
    }

    /** The list row (a recycler item) that shows the text. */
    private static View row(View root, String text) {
        View view = Host.viewWithText(root, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the nearest clickable view that shows the text. */
    private static void click(View root, String text) {
        View view = Host.viewWithText(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static List<View> children(View view) {
        List<View> children = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            children.add(((ViewGroup) view).getChildAt(i));
        }
        return children;
    }

    /** Waits until the dialog with the tag shows; returns it. */
    private DialogFragment dialog(Activity activity, String tag) throws Exception {
        FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
        host.runUntil(a -> fragments.findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog() != null, WAIT);
        DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
    }
}
