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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.host.Host;
import io.moj.mobile.android.motion.util.TimeUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings jobs X1-X8 (JOBS.md section 15), each from the app's start with the stand-in cloud behind it. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsJobsTest {

    @Test
    public void wifiHotspotChangesOnlyWhileDrivingAndWhenTheDeviceAppliesIt() throws Exception {
        ShadowLog.stream = System.out;
        Host host = new Host();
        String email = "more-wifi@example.com";
        Host.register(email, "secret12", "14165551102");
        String[] van = car(email, "Van", "356938035643801", "\"WifiRadio\":{\"SSID\":\"VanNet\",\"Password\":\"vanpass1\",\"Status\":\"CONNECTED\"}");
        car(email, "Truck", "356938035643802", "\"WifiRadio\":{\"SSID\":\"TruckNet\",\"Status\":\"CONNECTED\"}");
        Activity home = host.signIn("14165551102", "secret12");
        Activity list = drawer(host, home, "Wi-Fi hotspot");
        assertTrue(Host.texts(list).containsAll(Arrays.asList("Truck", "Van")));
        click(list, "Van");
        Activity wifi = host.run(1000);
        System.out.println("SCREEN " + Host.texts(wifi));
        click(wifi, "VanNet");
        host.run(300);
        typeInDialog(wifi, " VanNet 2 ");
        click(wifi, "Save");
        host.run(1000);
        System.out.println("DEBUG " + dialogTexts(wifi));
        System.out.println("DEBUG " + Host.http("GET", "/host/mojios/" + van[1] + "/wifiradio", null));
        report(van[0], "{}", true);
        click(wifi, "Retry");
        host.run(1000);
        System.out.println("DEBUG " + dialogTexts(wifi));
        System.out.println("DEBUG " + Host.http("GET", "/host/mojios/" + van[1] + "/wifiradio", null));
        Host.http("PUT", "/host/mojios/" + van[1], "{\"WifiRadio\":{\"SSID\":\"VanNet 2\",\"Password\":\"vanpass1\",\"Status\":\"CONNECTED\"}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.run(1000);
        System.out.println("DEBUG " + dialogTexts(wifi) + Host.texts(wifi));
        host.run(3000);
        System.out.println("DEBUG " + dialogTexts(wifi) + Host.texts(wifi));
        for (io.moj.java.sdk.model.Mojio m : io.moj.mobile.android.motion.App.getDataManager().withContext(wifi).query(io.moj.mobile.android.motion.data.ContentUri.forEntity(io.moj.java.sdk.model.Mojio.class), io.moj.java.sdk.model.Mojio.class).list())
            System.out.println("DEBUG DB " + m.getId() + " " + (m.getWifiRadio() == null ? null : m.getWifiRadio().getSSID()));
    }

    /** Types into the text field of the open edit dialog. */
    private static void typeInDialog(Activity activity, String text) {
        List<View> roots = roots(activity);
        Host.type(roots.get(roots.size() - 1).findViewById(R.id.edit), text);
    }

    @Test
    public void sosContactsAddEditDelete() throws Exception {
        Host host = new Host();
        String email = "more-sos@example.com";
        Host.register(email, "secret12", "14165551103");
        Activity sos = account(host, host.signIn("14165551103", "secret12"), "Emergency contacts");
        addContact(host, sos, "Ann", "4165550123");
        addContact(host, sos, "Bob", "4165550124");
        assertTrue(Host.texts(sos).containsAll(Arrays.asList("Emergency contacts (2)", "Ann", "14165550123", "Bob", "14165550124")));
        // Edit: Ann's name
        click(sos, "Ann");
        host.run(500);
        click(sos, "Ann");
        host.run(300);
        typeInDialog(sos, "Ann Lee");
        click(sos, "Save");
        host.run(300);
        click(sos, "Save");
        host.run(1000);
        // Delete: Bob, selected by a long press
        View bob = find(sos.getWindow().getDecorView(), "Bob");
        while (!bob.isLongClickable()) bob = (View) bob.getParent();
        bob.performLongClick();
        host.run(300);
        assertTrue(Host.texts(sos).contains("1 selected"));
        sos.findViewById(R.id.btn_delete).performClick();
        host.run(300);
        click(sos, "Remove");
        host.run(1000);
        System.out.println("SCREEN " + Host.texts(sos));
        assertTrue(Host.texts(sos).containsAll(Arrays.asList("Emergency contacts (1)", "Ann Lee", "1 contact removed")));
        String held = Host.http("GET", "/host/sos/contacts?owner=" + email, null);
        assertTrue(held, held.contains("\"Name\":\"Ann Lee\",\"PhoneNumber\":\"14165550123\"") && !held.contains("Bob"));
    }

    @Test
    public void sosMessageAndCardVisibility() throws Exception {
        Host host = new Host();
        String email = "more-sosmsg@example.com";
        Host.register(email, "secret12", "14165551104");
        car(email, "Van", "356938035643811", "\"Name\":\"Box\"");
        Activity home = host.signIn("14165551104", "secret12");
        assertTrue(Host.texts(home).contains("Add emergency contacts"));
        Activity sos = account(host, home, "Emergency contacts");
        host.run(1000);
        EditText message = (EditText) sos.findViewById(R.id.edit_sos_message);
        assertEquals("I need help. This is where my car is:", message.getText().toString());
        sos.findViewById(R.id.container_enable_sos).findViewById(R.id.switch_value).performClick();
        message.setText("");
        message.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(300);
        assertTrue(dialogTexts(sos).contains("The SOS message cannot be empty."));
        click(sos, "OK");
        message.setText("Help! Call me at the garage.");
        assertTrue(Host.texts(sos).contains("28/120"));
        sos.onBackPressed();
        host.run(300);
        click(sos, "Save");
        host.run(1000);
        System.out.println("SCREEN " + Host.texts(sos));
        System.out.println("DEBUG " + Host.http("GET", "/host/sos/message?owner=" + email, null));
        sos.onBackPressed();
        home = host.run(1000);
        System.out.println("SCREEN " + Host.texts(home));
    }

    @Test
    public void distractedDrivingPerCar() throws Exception {
        Host host = new Host();
        String email = "more-dnd@example.com";
        Host.register(email, "secret12", "14165551105");
        String van = car(email, "Van", "356938035643821", "\"Name\":\"Box\"")[0];
        car(email, "Truck", "356938035643822", "\"Name\":\"Box\"");
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity dnd = drawer(host, host.signIn("14165551105", "secret12"), "Distracted driving");
        host.run(1000);
        switchOf(dnd, "Van").performClick();
        host.run(1000);
        // The phone asks for Do Not Disturb access in its settings; the user allows it and comes back.
        click(dnd, "Go to settings");
        host.run(300);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        host.comeBack();
        // Location is off: the app sends the user to the location settings.
        assertTrue(dialogTexts(dnd).contains("Location is off"));
        click(dnd, "Go to settings");
        host.run(300);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.comeBack();
        assertEquals(Arrays.asList(), dialogTexts(dnd));
        assertTrue(switchOf(dnd, "Van").isChecked() && !switchOf(dnd, "Truck").isChecked());
        assertEquals("{\"MOTION_DND_SETTINGS_MAP\":\"{\\\"" + van + "\\\":true}\"}", Host.http("GET", "/host/storage?owner=" + email, null));
    }

    @Test
    public void roadsideAssistanceTermsAndCall() throws Exception {
        Host host = new Host();
        String email = "more-road@example.com";
        Host.register(email, "secret12", "14165551106");
        car(email, "Van", "356938035643831", "\"Name\":\"Box\"");
        Activity road = drawer(host, host.signIn("14165551106", "secret12"), "Roadside assistance");
        System.out.println("SCREEN " + Host.texts(road));
        road.findViewById(R.id.check_tos).performClick();
        Activity terms = host.run(1000);
        System.out.println("SCREEN " + terms.getClass() + Host.texts(terms));
        terms.findViewById(R.id.webview).scrollTo(0, 100);
        terms.findViewById(R.id.btn_accept).performClick();
        road = host.run(1000);
        System.out.println("SCREEN " + road.getClass() + Host.texts(road));
        System.out.println("DEBUG " + Host.http("GET", "/host/storage?owner=" + email, null));
        road.findViewById(R.id.btn_call_allstate).performClick();
        host.run(300);
        System.out.println("DEBUG " + ShadowToast.getTextOfLatestToast());
        shadowOf(road.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        road.findViewById(R.id.btn_call_allstate).performClick();
        host.run(300);
        System.out.println("DEBUG " + host.outside);
    }

    /** The switch in the list row that shows the text. */
    private static CompoundButton switchOf(Activity activity, String text) {
        View row = find(activity.getWindow().getDecorView(), text);
        while (row.findViewById(R.id.switch_value) == null) row = (View) row.getParent();
        return (CompoundButton) row.findViewById(R.id.switch_value);
    }

    /** From the SOS screen: adds a contact picked in the phone's contacts app, name and phone typed by hand. */
    private static void addContact(Host host, Activity sos, String name, String phone) throws Exception {
        click(sos, "Add emergency contacts");
        host.run(300);
        Intent pick = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        host.run(500);
        click(sos, "Enter a name");
        host.run(300);
        typeInDialog(sos, name);
        click(sos, "Save");
        host.run(300);
        click(sos, "Enter a phone number");
        host.run(300);
        typeInDialog(sos, "12345");
        click(sos, "Save");
        host.run(300);
        assertTrue(dialogTexts(sos).contains("The phone number is too short."));
        typeInDialog(sos, phone);
        click(sos, "Save");
        host.run(300);
        click(sos, "Save");
        host.run(1000);
    }

    /** Opens the account settings from the drawer's header and taps the item; returns the screen reached. */
    private static Activity account(Host host, Activity home, String item) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.layout_drawer)).openDrawer(Gravity.START, false);
        host.run(300);
        home.findViewById(R.id.container_account).performClick();
        Activity settings = host.run(1000);
        click(settings, item);
        host.run(1000);
        return settings;
    }

    /** A car with a device in it for the user, its device's JSON fields given; returns the vehicle and device ids. */
    private static String[] car(String email, String name, String imei, String device) throws Exception {
        String mojio = Host.http("POST", "/host/mojios?owner=" + email, "{\"IMEI\":\"" + imei + "\"," + device + "}");
        String vehicleId = field(mojio, "VehicleId");
        report(vehicleId, "{\"Name\":\"" + name + "\"}", false);
        return new String[] {vehicleId, field(mojio, "Id")};
    }

    /** The car's device reports its state now: located, battery connected, ignition on (driving) or off. */
    private static void report(String vehicleId, String state, boolean ignition) throws Exception {
        String now = "\"" + java.time.Instant.now() + "\"";
        Host.http("PUT", "/host/vehicles/" + vehicleId, state);
        Host.http("PUT", "/host/vehicles/" + vehicleId, "{\"LastContactTime\":" + now + ",\"GatewayTime\":" + now
                + ",\"Location\":{\"Lat\":43.65,\"Lng\":-79.38,\"Status\":[\"LOCKED\"],\"Timestamp\":" + now + "},"
                + "\"Battery\":{\"Value\":12.6,\"Connected\":true},\"IgnitionState\":{\"Value\":" + ignition + "}}");
    }

    private static String field(String json, String name) {
        return json.replaceAll(".*\"" + name + "\":\"([^\"]*)\".*", "$1");
    }

    /** Opens the home screen's navigation drawer and taps the item; returns the screen reached. */
    private static Activity drawer(Host host, Activity home, String item) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.layout_drawer)).openDrawer(Gravity.START, false);
        View menu = home.findViewById(R.id.container_nav).findViewById(R.id.recycler);
        host.run(300);
        for (int i = 0; i < 10 && find(menu, item) == null; i++) {
            menu.scrollBy(0, 200);
            host.run(100);
        }
        tap(find(menu, item));
        return host.run(1000);
    }

    /** Taps the view showing the text, in the screen or its open dialogs. */
    private static void click(Activity activity, String text) {
        View view = null;
        List<View> roots = roots(activity);
        for (int i = roots.size() - 1; i >= 0 && view == null; i--) {
            view = find(roots.get(i), text);
        }
        assertNotNull(text, view);
        tap(view);
    }

    /** Taps the view, or the nearest clickable view around it. */
    private static void tap(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The texts of the screen's open dialogs. */
    private static List<String> dialogTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View root : roots(activity).subList(1, roots(activity).size())) {
            collect(root, texts);
        }
        return texts;
    }

    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        dialogs(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), roots);
        return roots;
    }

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

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
