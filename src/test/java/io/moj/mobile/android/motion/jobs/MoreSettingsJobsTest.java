/*
 * Drives settings flows end to end through the app's UI under Robolectric, seeding the backend
 * through Host.http and checking both the screens and what the backend then holds. Each test
 * registers a user, adds cars and trips with car(), report() and trip(), signs in, and reaches a
 * screen through drawer() or account(). It then works that screen with click(), typeInDialog() and
 * back(). Those helpers share roots(), which lists the screen's window first and then the window
 * of each showing dialog, so the last entry counts as the open dialog. host.run lets app time pass
 * between steps, and intents sent outside the app are read from host.outside with the newest last.
 */
package io.moj.mobile.android.motion.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings jobs, each from the app's start with the stand-in cloud behind it. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsJobsTest {

    private static final String PW = "secret12";

    /** A hotspot change is sent only while the car drives, then polled until the device applies it. */
    @Test
    public void wifiHotspot() throws Exception {
        Host host = new Host();
        String email = "more-wifi@example.com";
        Host.register(email, PW, "14165551102");
        // The Van's device carries both name and password, while the Truck's device has no
        // password, so the list must show both cars before one is picked.
        String[] van = car(email, "Van", "356938035643801", "\"WifiRadio\":{\"SSID\":\"VanNet\",\"Password\":\"vanpass1\",\"Status\":\"CONNECTED\"}");
        car(email, "Truck", "356938035643802", "\"WifiRadio\":{\"SSID\":\"TruckNet\",\"Status\":\"CONNECTED\"}");
        Activity wifi = drawer(host, host.signIn("14165551102", PW), "Wi-Fi hotspot");
        assertTrue(Host.texts(wifi).containsAll(Arrays.asList("Truck", "Van")));
        click(wifi, "Van");
        host.run(1000);
        click(wifi, "VanNet");
        host.run(300);
        // The name is typed with spaces around it, and the request asserted later holds it without
        // them, so the app trims the name before sending it.
        typeInDialog(wifi, " VanNet 2 ");
        click(wifi, "Save");
        host.run(1000);
        // The car is parked: nothing is sent, the user may retry.
        assertTrue(dialogTexts(wifi).contains("Update failed"));
        // The pending change lives at this device path, and until something is sent the backend
        // answers it with "not found".
        String pending = "/host/mojios/" + van[1] + "/wifiradio";
        assertTrue(Host.http("GET", pending, null).contains("not found"));
        // Reports the Van with ignition on, which counts as driving, so the Retry below can send
        // the change.
        report(van[0], "{}", true);
        click(wifi, "Retry");
        host.run(1000);
        assertEquals("{\"SSID\":\"VanNet 2\"}", Host.http("GET", pending, null));
        // Advancing the main looper five seconds lets the app's polling timer fire; the device has
        // not applied the name yet, so the progress dialog stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.run(500);
        assertTrue(dialogTexts(wifi).contains("Updating network name…"));
        // The device applies it; the next poll sees it.
        Host.http("PUT", "/host/mojios/" + van[1], "{\"WifiRadio\":{\"SSID\":\"VanNet 2\",\"Password\":\"vanpass1\",\"Status\":\"CONNECTED\"}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.run(1500);
        // No dialog remains once the poll sees the applied name, and the screen shows the new
        // value.
        assertEquals(Collections.emptyList(), dialogTexts(wifi));
        assertTrue(Host.texts(wifi).containsAll(Arrays.asList("Network name", "VanNet 2")));
    }

    /** Emergency contacts picked in the phone's contacts app (the host has none, so typed by hand), edited, deleted. */
    @Test
    public void sosContacts() throws Exception {
        Host host = new Host();
        String email = "more-sos@example.com";
        Host.register(email, PW, "14165551103");
        Activity sos = account(host, host.signIn("14165551103", PW), "Emergency contacts");
        // addContact types the number without a country code, and the list then shows it with a
        // leading 1 (4165550123 becomes 14165550123).
        addContact(host, sos, "Ann", "4165550123");
        addContact(host, sos, "Bob", "4165550124");
        assertTrue(Host.texts(sos).containsAll(Arrays.asList("Emergency contacts (2)", "Ann", "14165550123", "Bob", "14165550124")));
        // The first tap opens the contact's edit screen and the second taps its name row inside
        // it. Save is tapped twice: once for the name dialog and once for the contact.
        click(sos, "Ann");
        host.run(500);
        click(sos, "Ann");
        host.run(300);
        typeInDialog(sos, "Ann Lee");
        click(sos, "Save");
        host.run(300);
        click(sos, "Save");
        host.run(1000);
        View bob = Host.viewWithText(sos.getWindow().getDecorView(), "Bob");
        while (!bob.isLongClickable()) bob = (View) bob.getParent();
        bob.performLongClick();
        host.run(300);
        assertTrue(Host.texts(sos).contains("1 selected"));
        sos.findViewById(R.id.btn_delete).performClick();
        host.run(300);
        click(sos, "Remove");
        host.run(1000);
        assertTrue(Host.texts(sos).containsAll(Arrays.asList("Emergency contacts (1)", "Ann Lee", "1 contact removed")));
        String held = Host.http("GET", "/host/sos/contacts?owner=" + email, null);
        // The backend must hold the edited name with the full number, and nothing of the deleted
        // contact.
        assertTrue(held, held.contains("\"Name\":\"Ann Lee\",\"PhoneNumber\":\"14165550123\"") && !held.contains("Bob"));
    }

    /** The SOS card is hidden from home; an empty message is refused, a new one saved on leaving. */
    @Test
    public void sosMessageAndCard() throws Exception {
        Host host = new Host();
        String email = "more-sosmsg@example.com";
        Host.register(email, PW, "14165551104");
        car(email, "Van", "356938035643811", null);
        Activity home = host.signIn("14165551104", PW);
        // A parked car is added so home shows its card, and the SOS prompt is on home before the
        // SOS screen is visited.
        assertTrue(Host.texts(home).contains("Add emergency contacts"));
        Activity sos = account(host, home, "Emergency contacts");
        host.run(1000);
        EditText message = (EditText) sos.findViewById(R.id.edit_sos_message);
        assertEquals("I need help. This is where my car is:", message.getText().toString());
        sos.findViewById(R.id.container_enable_sos).findViewById(R.id.switch_value).performClick();
        message.setText("");
        // Done with an empty field triggers validation and the error dialog, and the text is not
        // saved.
        message.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(300);
        assertTrue(dialogTexts(sos).contains("The SOS message cannot be empty."));
        click(sos, "OK");
        message.setText("Help! Call me at the garage.");
        // The counter shows length over limit: the new message has 28 characters, so it reads
        // 28/120.
        assertTrue(Host.texts(sos).contains("28/120"));
        sos.onBackPressed();
        host.run(300);
        // Leaving with unsaved changes asks to save; after Save the settings list ("Export trips")
        // shows again.
        click(sos, "Save");
        host.run(1000);
        // The stored record keeps the default text alongside the custom one and the flag set by
        // the switch tapped above.
        assertEquals("{\"DefaultMessage\":\"I need help. This is where my car is:\",\"CustomMessage\":\"Help! Call me at the garage.\","
                + "\"EnableCustomMessage\":true}", Host.http("GET", "/host/sos/message?owner=" + email, null));
        assertTrue(Host.texts(sos).contains("Export trips"));
        // Back on it, Done on the unchanged message keeps the custom one.
        click(sos, "Emergency contacts");
        host.run(1000);
        message = (EditText) sos.findViewById(R.id.edit_sos_message);
        message.requestFocus();
        message.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(1000);
        String held = Host.http("GET", "/host/sos/message?owner=" + email, null);
        assertTrue(held, held.contains("\"EnableCustomMessage\":true"));
        sos.onBackPressed();
        host.run(300);
        sos.onBackPressed();
        // Two back presses return to home, and host.run hands back the activity in front, which is
        // a new home instance.
        home = host.run(1000);
        // After the SOS screen is visited, the stored preference turns the card off, and home no
        // longer shows the prompt.
        assertFalse(Preference.SHOW_SOS_CARD.getBooleanValue(home, true));
        assertFalse(Host.texts(home).contains("Add emergency contacts"));
    }

    /** Do-not-disturb while driving, per car: the phone's permissions are asked for, the map is stored. */
    @Test
    public void distractedDriving() throws Exception {
        Host host = new Host();
        String email = "more-dnd@example.com";
        Host.register(email, PW, "14165551105");
        String van = car(email, "Van", "356938035643821", null)[0];
        car(email, "Truck", "356938035643822", null);
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both location providers are off, so once Do Not Disturb access is granted the app asks
        // the user to turn location on.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity dnd = drawer(host, host.signIn("14165551105", PW), "Distracted driving");
        host.run(1000);
        switchOf(dnd, "Van").performClick();
        host.run(1000);
        // The phone's settings grant Do Not Disturb access; the user comes back.
        click(dnd, "Go to settings");
        host.run(300);
        // host.outside collects intents aimed outside the app, so the last one is the settings
        // screen just requested.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        // comeBack returns to the app as if the user had left the settings screen, and this is
        // where the app checks access again.
        host.comeBack();
        // Location is off: the app sends the user to the location settings.
        assertTrue(dialogTexts(dnd).contains("Location is off"));
        click(dnd, "Go to settings");
        host.run(300);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.comeBack();
        assertEquals(Collections.emptyList(), dialogTexts(dnd));
        assertTrue(switchOf(dnd, "Van").isChecked() && !switchOf(dnd, "Truck").isChecked());
        // The map is stored as a JSON string inside the storage JSON, keyed by vehicle id, and it
        // holds only the car switched on.
        assertEquals("{\"MOTION_DND_SETTINGS_MAP\":\"{\\\"" + van + "\\\":true}\"}", Host.http("GET", "/host/storage?owner=" + email, null));
    }

    /** The roadside terms are accepted (stored), then the call: a toast without telephony, else the dialler. */
    @Test
    public void roadsideAssistance() throws Exception {
        Host host = new Host();
        String email = "more-road@example.com";
        Host.register(email, PW, "14165551106");
        car(email, "Van", "356938035643831", null);
        Activity road = drawer(host, host.signIn("14165551106", PW), "Roadside assistance");
        assertTrue(Host.texts(road).contains("Accept the terms to turn on roadside assistance for your car."));
        road.findViewById(R.id.check_tos).performClick();
        // Ticking the box opens the terms screen, which host.run returns as the activity now in
        // front.
        Activity terms = host.run(1000);
        terms.findViewById(R.id.webview).scrollTo(0, 100);
        terms.findViewById(R.id.btn_accept).performClick();
        assertEquals(road, host.run(1000));
        assertTrue(Host.texts(road).contains("Need a tow, a jump start or a tire change? Call roadside assistance."));
        // The acceptance is kept in the user's storage under its key, so it lasts beyond the
        // screen.
        assertEquals("{\"Motion.TMUS.AllState.1\":\"accepted\"}", Host.http("GET", "/host/storage?owner=" + email, null));
        road.findViewById(R.id.btn_call_allstate).performClick();
        host.run(300);
        // Robolectric reports no telephony feature by default, which takes the toast branch; the
        // feature is turned on below for the call branch.
        assertEquals("This device cannot make phone calls.", ShadowToast.getTextOfLatestToast());
        shadowOf(road.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        road.findViewById(R.id.btn_call_allstate).performClick();
        host.run(300);
        Intent call = host.outside.get(host.outside.size() - 1);
        // The call goes straight through ACTION_CALL with a tel: URI rather than opening the
        // dialler with the number filled in.
        assertEquals(Intent.ACTION_CALL + " tel:18667464821", call.getAction() + " " + call.getData());
    }

    /** CSV of one car in imperial units for the last 30 days, then PDF of all cars' full history. */
    @Test
    public void exportTrips() throws Exception {
        Host host = new Host();
        String email = "more-export@example.com";
        Host.register(email, PW, "14165551107");
        String van = car(email, "Van", "356938035643841", null)[0];
        String truck = car(email, "Truck", "356938035643842", null)[0];
        trip(van, 2);
        trip(truck, 3);
        // Trips start 2 and 60 days ago for the Van and 3 days ago for the Truck. A 30-day
        // Van-only export counts 1 trip, and the full history of both cars counts 3.
        trip(van, 60);
        Activity export = account(host, host.signIn("14165551107", PW), "Export trips");
        click(export, "Cars");
        host.run(500);
        click(export, "Van");
        click(export, "Truck");
        // Both cars start selected, so tapping each one clears it; closing the picker with none
        // selected gives the error, and the Van is then picked again.
        back(export);
        host.run(300);
        assertTrue(dialogTexts(export).contains("Select at least one car."));
        click(export, "OK");
        host.run(300);
        click(export, "Van");
        back(export);
        host.run(300);
        click(export, "Units");
        host.run(300);
        click(export, "Imperial (US)");
        click(export, "OK");
        host.run(300);
        assertTrue(Host.texts(export).containsAll(Arrays.asList("Van", "Imperial (US)")));
        click(export, "Send as CSV");
        host.run(300);
        click(export, "Send");
        host.run(1500);
        assertTrue(Host.texts(export).contains("Your trip history was sent to " + email + "."));
        String mail = Host.http("GET", "/host/mail?to=" + email, null);
        // The expected range runs from the start of the day 30 days back to the last second of
        // today, both as UTC dates cut from Instant.toString.
        String start = Instant.now().minus(Duration.ofDays(30)).toString().substring(0, 10) + "T00:00:00.000Z";
        assertTrue(mail, mail.contains("\"StartDate\":\"" + start + "\",\"EndDate\":\"" + Instant.now().toString().substring(0, 10)
                + "T23:59:59.000Z\",\"Format\":\"csv\",\"Vehicles\":[\"" + van + "\"],\"Metric\":false") && mail.contains("\"Trips\":1"));
        click(export, "Export trips");
        host.run(1000);
        // Turning on the history switch makes the export use the full history, so its start is the
        // epoch.
        export.findViewById(R.id.container_history).findViewById(R.id.switch_value).performClick();
        click(export, "Send as PDF");
        host.run(300);
        click(export, "Send");
        host.run(1500);
        mail = Host.http("GET", "/host/mail?to=" + email, null);
        assertTrue(mail, mail.contains("\"StartDate\":\"1970-01-01T00:00:00.000Z\"") && mail.contains("\"Format\":\"pdf\"")
                && mail.contains(van) && mail.contains(truck) && mail.contains("\"Metric\":true") && mail.contains("\"Trips\":3"));
    }

    /** The version, and links opened in the browser. */
    @Test
    public void about() throws Exception {
        Host host = new Host();
        Host.register("more-about@example.com", PW, "14165551101");
        Activity about = drawer(host, host.signIn("14165551101", PW), "About");
        // The version text is checked as the app shows it on the About screen.
        assertTrue(Host.texts(about).containsAll(Arrays.asList("Version", "2.16.0.39", "Terms of service", "Company website")));
        click(about, "Terms of service");
        host.run(300);
        click(about, "Company website");
        host.run(300);
        // Each link opens one outside intent, in tap order, so index 0 is the terms link and index
        // 1 the website.
        assertEquals("[https://www.telematics.example/terms, https://www.telematics.example/company]",
                Arrays.asList(host.outside.get(0).getData().toString(), host.outside.get(1).getData().toString()).toString());
    }

    /** Help and feedback builds a mail to support with the app version, the account and both devices. */
    @Test
    public void contactSupport() throws Exception {
        Host host = new Host();
        String email = "more-help@example.com";
        Host.register(email, PW, "14165551108");
        car(email, "Van", "356938035643851", null);
        car(email, "Truck", "356938035643852", null);
        drawer(host, host.signIn("14165551108", PW), "Help and feedback");
        host.run(1000);
        Intent mail = host.outside.get(host.outside.size() - 1);
        // ACTION_SENDTO with a mailto address, whose scheme-specific part is the support address.
        assertEquals(Intent.ACTION_SENDTO + " support@telematics.example", mail.getAction() + " " + mail.getData().getSchemeSpecificPart());
        assertEquals("Support request (version 2.16.0.39)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must name the account and the IMEI of each of the user's two devices.
        assertTrue(body, body.contains("Account: " + email) && body.contains("356938035643851") && body.contains("356938035643852"));
    }

    // Steps

    /** A car with a device in it for the user (the device's JSON fields given), reported parked; returns vehicle and device ids. */
    private static String[] car(String email, String name, String imei, String device) throws Exception {
        // The optional device JSON fields are spliced after IMEI with a comma; null adds nothing.
        String mojio = Host.http("POST", "/host/mojios?owner=" + email, "{\"IMEI\":\"" + imei + "\"" + (device == null ? "" : "," + device) + "}");
        // The backend answer gives both the vehicle id and the device id, and both are returned as
        // [vehicle, device].
        String vehicleId = field(mojio, "VehicleId");
        report(vehicleId, "{\"Name\":\"" + name + "\"}", false);
        return new String[] {vehicleId, field(mojio, "Id")};
    }

    /** The car's device reports its state now: located, battery connected, ignition on (driving) or off. */
    private static void report(String vehicleId, String state, boolean ignition) throws Exception {
        String now = "\"" + Instant.now() + "\"";
        // Two writes: first the caller's state (a name, or "{}" for none), then the telemetry that
        // marks the car as in contact now, located, and with ignition on or off.
        Host.http("PUT", "/host/vehicles/" + vehicleId, state);
        Host.http("PUT", "/host/vehicles/" + vehicleId, "{\"LastContactTime\":" + now + ",\"GatewayTime\":" + now
                + ",\"Location\":{\"Lat\":43.65,\"Lng\":-79.38,\"Status\":[\"LOCKED\"],\"Timestamp\":" + now + "},"
                + "\"Battery\":{\"Value\":12.6,\"Connected\":true},\"IgnitionState\":{\"Value\":" + ignition + "}}");
    }

    /** A finished trip of the car that started the given number of days ago. */
    private static void trip(String vehicleId, int daysAgo) throws Exception {
        Host.http("POST", "/host/vehicles/" + vehicleId + "/trips",
                "{\"StartTimestamp\":\"" + Instant.now().minus(Duration.ofDays(daysAgo)) + "\"}");
    }

    private static String field(String json, String name) {
        // The lazy prefix makes this take the first "name":"value" pair in the JSON. If the name
        // never appears, replaceAll matches nothing and the whole JSON comes back unchanged.
        return json.replaceAll(".*?\"" + name + "\":\"([^\"]*)\".*", "$1");
    }

    /** Opens the home screen's navigation drawer and taps the item; returns the screen reached. */
    private static Activity drawer(Host host, Activity home, String item) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.layout_drawer)).openDrawer(Gravity.START, false);
        // Menu items past the visible part of the list are not laid out, so the loop scrolls 200
        // px at a time, at most 10 times, until the item exists.
        View menu = home.findViewById(R.id.container_nav).findViewById(R.id.recycler);
        host.run(300);
        for (int i = 0; i < 10 && Host.viewWithText(menu, item) == null; i++) {
            menu.scrollBy(0, 200);
            host.run(100);
        }
        tap(Host.viewWithText(menu, item));
        return host.run(1000);
    }

    /** Opens the account settings from the drawer's header and taps the item; returns the screen reached. */
    private static Activity account(Host host, Activity home, String item) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.layout_drawer)).openDrawer(Gravity.START, false);
        host.run(300);
        // The account header opens the settings list, and that list screen is what the caller goes
        // on to use.
        home.findViewById(R.id.container_account).performClick();
        Activity settings = host.run(1000);
        click(settings, item);
        host.run(1000);
        return settings;
    }

    /** From the SOS screen: adds a contact picked in the contacts app, its name and phone typed by hand (a short one first). */
    private static void addContact(Host host, Activity sos, String name, String phone) throws Exception {
        click(sos, "Add emergency contacts");
        host.run(300);
        assertEquals(Intent.ACTION_PICK, host.outside.get(host.outside.size() - 1).getAction());
        // Answers the pick with a contact URI; the host has no contacts behind it, so the name and
        // number are typed in below.
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        host.run(500);
        click(sos, "Enter a name");
        host.run(300);
        typeInDialog(sos, name);
        click(sos, "Save");
        host.run(300);
        click(sos, "Enter a phone number");
        host.run(300);
        // A five-digit number is refused with an error while its dialog stays open, so the real
        // number is typed into the same dialog.
        typeInDialog(sos, "12345");
        click(sos, "Save");
        assertTrue(dialogTexts(sos).contains("The phone number is too short."));
        typeInDialog(sos, phone);
        click(sos, "Save");
        host.run(300);
        // The second Save saves the whole contact after the name and phone dialogs are closed.
        click(sos, "Save");
        host.run(1000);
    }

    /** The switch in the list row that shows the text. */
    private static CompoundButton switchOf(Activity activity, String text) {
        View row = Host.viewWithText(activity.getWindow().getDecorView(), text);
        while (row.findViewById(R.id.switch_value) == null) row = (View) row.getParent();
        return (CompoundButton) row.findViewById(R.id.switch_value);
    }

    /** Types into the text field of the open edit dialog. */
    private static void typeInDialog(Activity activity, String text) {
        List<View> roots = roots(activity);
        // The last root is the most recently found showing dialog; its view with id edit gets the
        // text.
        Host.type(roots.get(roots.size() - 1).findViewById(R.id.edit), text);
    }

    /** Taps the back arrow of the open full-screen dialog's toolbar. */
    private static void back(Activity activity) {
        List<View> roots = roots(activity);
        Toolbar toolbar = (Toolbar) roots.get(roots.size() - 1).findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's navigation icon is an ImageButton child, and the loop clicks every
            // such child it finds.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }

    /** Taps the view showing the text, in the topmost open dialog that has it, else in the screen. */
    private static void click(Activity activity, String text) {
        View view = null;
        List<View> roots = roots(activity);
        // Searches from the last root back to the screen, so a dialog's view wins over one with
        // the same text behind it.
        for (int i = roots.size() - 1; i >= 0 && view == null; i--) {
            view = Host.viewWithText(roots.get(i), text);
        }
        assertNotNull(text, view);
        tap(view);
    }

    /** Taps the view: the nearest clickable view around it, or its item in a list. */
    private static void tap(View view) {
        // Climbs to the first clickable ancestor, but stops at a direct child of an AdapterView:
        // list rows are not clickable themselves and react only through the item click listener.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            // performItemClick gives the listener the row's position and id, the same as a real
            // tap.
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /** The texts of the screen's open dialogs. */
    private static List<String> dialogTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        List<View> roots = roots(activity);
        // Index 0 is the screen's own window and is skipped, so an empty list means no dialog is
        // showing.
        for (View root : roots.subList(1, roots.size())) {
            texts.addAll(Host.texts(root));
        }
        return texts;
    }

    /** The screen's window, then the windows of its open dialogs. */
    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        // The cast needs a FragmentActivity, since dialogs are found through the support fragment
        // manager.
        dialogs(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), roots);
        return roots;
    }

    /**
     * Walks fragments depth first and adds the window of each DialogFragment whose dialog is
     * showing; it recurses only into added fragments, whose child managers can hold more dialogs.
     */
    private static void dialogs(List<Fragment> fragments, List<View> roots) {
        for (Fragment f : fragments) {
            Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
            if (f.isAdded()) {
                dialogs(f.getChildFragmentManager().getFragments(), roots);
            }
        }
    }
}
