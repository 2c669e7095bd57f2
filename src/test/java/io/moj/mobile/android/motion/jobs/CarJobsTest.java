package io.moj.mobile.android.motion.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.moj.java.sdk.model.Mojio;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.host.Host;
import io.moj.mobile.android.motion.ui.connection.ConnectionActivity;
import io.moj.mobile.android.motion.ui.connection.ConnectionSuccessActivity;
import io.moj.mobile.android.motion.ui.home.HomeActivity;
import io.moj.mobile.android.motion.ui.onboarding.OnboardingActivity;
import io.moj.mobile.android.motion.ui.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a car and the car settings, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {

    private static final String PASSWORD = "secret123";
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private String email;
    private String phone;

    /** On a phone with a camera "Add a car" opens the barcode scanner, whose help page tells where the IMEI is. */
    @Test
    public void addCarOpensTheBarcodeScanner() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity scanner = addCar("o1", "14165551041");
        assertTrue(Host.texts(scanner).containsAll(Arrays.asList("Scan barcode", "Where is my IMEI?", "Enter IMEI manually")));
        // The camera's frames reach the Play services detector, which is the phone's: its stand-in detects nothing.
        Host.tap(scanner, "Where is my IMEI?");
        assertTrue(Host.texts(host.run(500)).contains(app.getString(R.string.label_find_imei_help)));
        scanner.onBackPressed();
        Host.tap(host.run(500), "Enter IMEI manually");
        assertNotNull(host.run(500).findViewById(R.id.edit_imei));
    }

    /** A typed IMEI (a wrong check digit first) claims the device; SIM, torch, port help, plug in. */
    @Test
    public void typedImeiClaimsTheDevice() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Activity entry = addCar("o2", "14165551042");
        typeImei(entry, "351040000000018");
        assertTrue(Host.texts(host.run(200)).contains(app.getString(R.string.onboarding_manual_entry_error_checkdigit)));
        assertFalse(entry.findViewById(R.id.btn_continue).isEnabled());
        Activity sim = claim(entry, "351040000000019");
        assertTrue(Host.api(email, PASSWORD, "GET", "mojios", null).contains("\"IMEI\":\"351040000000019\""));
        sim.findViewById(R.id.btn_continue).performClick();
        Activity plugIn = host.runUntil(a -> Host.texts(a).contains("Plug in your device"), 3000);
        plugIn.findViewById(R.id.fab_flashlight).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        plugIn.findViewById(R.id.fab_flashlight).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        Host.tap(plugIn, "Where is the diagnostic port?");
        Host.tap(host.run(500), "Find the port in my car");
        Activity web = host.run(1000);
        assertTrue(web instanceof WebViewActivity && web.getIntent().getStringExtra("EXTRA_URL").endsWith("obd-locator?lang=en"));
        web.onBackPressed();
        host.run(300).onBackPressed();
        host.run(300).findViewById(R.id.btn_continue).performClick();
        Activity connecting = host.runUntil(a -> Host.texts(a).contains("Scanning"), 5000);
        assertTrue(connecting instanceof ConnectionActivity);
    }

    /** A device another account holds gets the already-claimed dialog (its e-mail names the IMEI); one the user holds goes on. */
    @Test
    public void claimedDevices() throws Exception {
        Host.register("car-o5-other@example.com", PASSWORD, "14165551049");
        Host.http("POST", "/host/mojios?owner=car-o5-other@example.com", "{\"IMEI\":\"351040000000043\"}");
        Activity entry = addCar("o5", "14165551045");
        Host.http("POST", "/host/mojios?owner=" + email, "{\"IMEI\":\"351040000000050\"}");
        typeImei(entry, "351040000000043");
        entry.findViewById(R.id.btn_continue).performClick();
        host.runUntil(a -> dialog(a) != null && Host.texts(dialog(a)).contains("Device already in use"), 5000);
        assertTrue(Host.texts(dialog(entry)).contains("This device is already linked to another account."));
        tapInDialog(entry, "support@telematics.example");
        host.runUntil(a -> !host.outside.isEmpty(), 3000);
        Intent mail = host.outside.get(host.outside.size() - 1);
        assertTrue(String.valueOf(mail.getExtras()), String.valueOf(mail.getStringExtra(Intent.EXTRA_TEXT)).contains("351040000000043"));
        assertNull(dialog(entry));
        assertTrue(claim(entry, "351040000000050") instanceof OnboardingActivity);
    }

    /**
     * Closing the flow after the claim, confirmed, frees the device on the cloud and goes home; Home's web sockets,
     * open across it, hear of the deletion: after a refresh the device is neither in the cache nor on Home, nor has a car list.
     */
    @Test
    public void discardActivation() throws Exception {
        Activity sim = claim(addCar("o9", "14165551046"), "351040000000068");
        assertTrue(Host.api(email, PASSWORD, "GET", "mojios", null).contains("351040000000068"));
        String mojioId = mojioId();
        Host.tap(host.run(500), "Close");
        host.run(300);
        assertTrue(Host.texts(dialog(sim)).contains("Stop adding your car?"));
        tapInDialog(sim, "Confirm");
        Activity home = host.runUntil(a -> a instanceof HomeActivity, 5000);
        assertFalse(Host.api(email, PASSWORD, "GET", "mojios", null).contains("351040000000068"));
        passTime(Duration.ofMillis(app.getResources().getInteger(R.integer.home_vehicle_polling_period_ms)));
        assertTrue(App.getDataManager().withContext(app).query(ContentUri.forEntity(Mojio.class), Mojio.class).list().isEmpty());
        assertFalse(Host.texts(home).toString(), Host.texts(home).contains(app.getString(R.string.connecting_vehicle)));
        assertNull(connectionState(mojioId, null));
        assertNull(app.getSharedPreferences("storage-connection", Context.MODE_PRIVATE).getString("PREF_KEY_STATE-" + mojioId, null));
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            assertFalse(String.valueOf(shadowOf(alarm.operation).getSavedIntent().getExtras()).contains(mojioId));
        }
        // Home is empty again, so its drawer offers no car list.
        drawer(home);
        assertFalse(Host.texts(home).toString(), Host.texts(home).contains(app.getString(R.string.nav_cars)));
    }

    /** The device comes online in a car (pushed), gets a GPS fix (pushed), and the car is added. */
    @Test
    public void deviceConnects() throws Exception {
        connecting("o8", "14165551043", "351040000000027");
        String mojioId = mojioId();
        assertEquals("WAITING_FOR_DEVICE", connectionState(mojioId, "WAITING_FOR_DEVICE"));
        String vehicleId = field(Host.http("POST", "/host/vehicles?owner=" + email, "{\"Name\":\"Wagon\",\"MojioId\":\"" + mojioId + "\"}"), "Id");
        carAdded(mojioId);
        assertTrue(Host.texts(host.runUntil(a -> Host.texts(a).contains("Setting up"), 8000)).contains("Setting up"));
        assertEquals("WAITING_FOR_GPS", connectionState(mojioId, "WAITING_FOR_GPS"));
        assertTrue(Host.http("GET", "/host/observers?owner=" + email, null).contains("\"Key\":\"connection-" + vehicleId + "\""));
        Host.http("PUT", "/host/vehicles/" + vehicleId, "{\"Location\":{\"Lat\":43.65,\"Lng\":-79.38,\"Status\":[\"LOCKED\"]}}");
        host.push("connection-" + vehicleId, "{\"Id\":\"" + vehicleId + "\",\"MojioId\":\"" + mojioId + "\"}");
        Activity success = host.runUntil(a -> a instanceof ConnectionSuccessActivity, 8000);
        assertTrue(Host.texts(success).contains("Device connected"));
        assertNull(connectionState(mojioId, null));
        assertFalse(Host.http("GET", "/host/observers?owner=" + email, null).contains("connection-"));
        success.findViewById(R.id.container_ok).performClick();
        Activity home = host.runUntil(a -> a instanceof HomeActivity && Host.texts(a).contains("Wagon"), 5000);
        assertTrue(Host.texts(home).toString(), Host.texts(home).contains("Wagon"));
    }

    /**
     * With a car already, a second device, added from the car list, connects from its car with a GPS lock (its last
     * contact older than the first car's); Home then shows the new car, which stays selected.
     */
    @Test
    public void secondCarConnects() throws Exception {
        car("o11", "351040000000084", "{\"Name\":\"Heron\",\"LastContactTime\":\"" + Instant.now() + "\"}", "14165551048");
        String mojioId = field(Host.http("POST", "/host/mojios", "{\"IMEI\":\"351040000000092\"}"), "Id");
        Host.tap(carList(null), "Add a car");
        connecting(claim(host.runUntil(a -> a instanceof OnboardingActivity, 5000), "351040000000092"));
        String vehicleId = field(Host.http("POST", "/host/vehicles?owner=" + email, "{\"Name\":\"Wagon\",\"MojioId\":\"" + mojioId
                + "\",\"LastContactTime\":\"" + Instant.now().minusSeconds(3600) + "\",\"Location\":{\"Lat\":43.66,\"Lng\":-79.39,\"Status\":[\"LOCKED\"]}}"), "Id");
        carAdded(mojioId);
        host.runUntil(a -> Host.texts(a).contains("Setting up"), 8000);
        host.push("connection-" + vehicleId, "{\"Id\":\"" + vehicleId + "\",\"MojioId\":\"" + mojioId + "\"}");
        host.runUntil(a -> a instanceof ConnectionSuccessActivity, 8000).findViewById(R.id.container_ok).performClick();
        Activity home = host.runUntil(a -> a instanceof HomeActivity, 5000);
        host.run(2000);
        assertEquals(vehicleId, Preference.SELECTED_VEHICLE.getValue(home));
        assertEquals("Wagon", ((TextView) home.findViewById(R.id.txt_title)).getText().toString());
    }

    /**
     * Nothing comes online for 5 minutes (the user went home: a notification tells), retry; then no GPS
     * fix for 3 minutes; the failed car is removed, which deletes its vehicle and frees its device.
     */
    @Test
    public void connectionTimesOut() throws Exception {
        Activity screen = connecting("o10", "14165551044", "351040000000035");
        String mojioId = mojioId();
        screen.findViewById(R.id.btn_action).performClick();
        assertTrue(host.run(1000) instanceof HomeActivity);
        passTime(Duration.ofMinutes(5));
        assertEquals("FAILURE_STEP1", connectionState(mojioId, "FAILURE_STEP1"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification failed = shadowOf(notifications).getNotification(R.id.notification_connection);
        assertEquals("Connection failed", shadowOf(failed).getContentTitle().toString());
        failed.contentIntent.send();
        screen = host.runUntil(a -> a instanceof ConnectionActivity, 3000);
        assertTrue(Host.texts(screen).containsAll(Arrays.asList("We could not find your device",
                app.getString(R.string.onboarding_connection_failed_step_3_details))));
        screen.findViewById(R.id.btn_retry).performClick();
        host.runUntil(a -> Host.texts(a).contains("Scanning"), 3000);
        assertEquals("WAITING_FOR_DEVICE", connectionState(mojioId, "WAITING_FOR_DEVICE"));
        String vehicleId = field(Host.http("POST", "/host/vehicles?owner=" + email, "{\"MojioId\":\"" + mojioId + "\"}"), "Id");
        carAdded(mojioId);
        assertEquals("WAITING_FOR_GPS", connectionState(mojioId, "WAITING_FOR_GPS"));
        passTime(Duration.ofMinutes(3));
        screen = host.runUntil(a -> Host.texts(a).contains("We could not locate your car"), 5000);
        assertTrue(Host.texts(screen).toString(), Host.texts(screen).contains("We could not locate your car"));
        Host.tap(screen, "Remove car");
        host.run(300);
        tapInDialog(screen, "Confirm");
        assertTrue(host.runUntil(a -> a instanceof HomeActivity, 5000) instanceof HomeActivity);
        assertFalse(Host.api(email, PASSWORD, "GET", "vehicles", null).contains(vehicleId));
        assertFalse(Host.api(email, PASSWORD, "GET", "mojios", null).contains(mojioId));
    }

    /** Back on the connection screen right after plugging in cancels the connection: its state goes. */
    @Test
    public void backCancelsAFreshConnection() throws Exception {
        Activity screen = connecting("o12", "14165551047", "351040000000076");
        String mojioId = mojioId();
        assertEquals("WAITING_FOR_DEVICE", connectionState(mojioId, "WAITING_FOR_DEVICE"));
        screen.onBackPressed();
        assertTrue(Host.texts(host.run(1000)).contains("Plug in your device"));
        assertNull(connectionState(mojioId, null));
        assertNull(app.getSharedPreferences("storage-connection", Context.MODE_PRIVATE).getString("PREF_KEY_STATE-" + mojioId, null));
    }

    /** The car list shows both cars; a car's plate, odometer and VIN are edited and kept by the cloud. */
    @Test
    public void editCarDetails() throws Exception {
        String van = car("v1", "351040000000514", "{\"Name\":\"Van\"}", "14165551051");
        car("v1", "351040000000522", "{\"Name\":\"Truck\"}", null);
        Activity list = carList("Van");
        assertTrue(Host.texts(list).containsAll(Arrays.asList("Truck", "Van", "Add a car")));
        Activity car = open(list, "Van", "351040000000514");
        edit(car, "Add license plate", "ABC 123");
        edit(car, "Add odometer reading", "15000");
        edit(car, "Add VIN", "1HGCM82633A004352");
        assertTrue(Host.texts(host.run(500)).containsAll(Arrays.asList("ABC 123", "15000 km", "1HGCM82633A004352")));
        String held = Host.api(email, PASSWORD, "GET", "vehicles/" + van, null);
        assertTrue(held, held.contains("\"LicensePlate\":\"ABC 123\"") && held.contains("\"VIN\":\"1HGCM82633A004352\"")
                && held.contains("\"Value\":15000"));
    }

    /** A blank plate, a too long or non-numeric odometer, a VIN with bad characters or length are refused in the dialog. */
    @Test
    public void carDetailChecks() throws Exception {
        String van = car("v2", "351040000000530", "{\"Name\":\"Van\"}", "14165551052");
        Activity car = open(carList("Van"), "Van", "351040000000530");
        assertEquals("The license plate cannot be empty.", refused(car, "Add license plate", "  "));
        assertEquals("The number is too long.", refused(car, "Add odometer reading", "1234567"));
        assertEquals("Please enter a number.", refused(car, "Add odometer reading", "12a4"));
        assertEquals(app.getString(R.string.settings_car_vin_invalid_characters), refused(car, "Add VIN", "1hgcm82633a004352"));
        assertEquals("A VIN must be 17 characters long.", refused(car, "Add VIN", "1HGCM82633A00435"));
        String held = Host.api(email, PASSWORD, "GET", "vehicles/" + van, null);
        assertFalse(held, held.contains("LicensePlate") || held.contains("VIN") || held.contains("Odometer"));
    }

    /** "Show on map" off and on again is kept in the user's storage; the 11th car can't go on (10 are on the map). */
    @Test
    public void showOnMapWithItsLimit() throws Exception {
        List<String> ids = new ArrayList<>();
        ids.add(car("v3", "351040000000600", "{\"Name\":\"Alpha\"}", "14165551053"));
        for (int i = 1; i <= 10; i++) {
            ids.add(car("v3", String.valueOf(351040000000600L + i), "{\"Name\":\"Car " + (10 + i) + "\"}", null));
        }
        Activity list = carList("Alpha");
        Activity car = open(list, "Alpha", "351040000000600");
        View toggle = car.findViewById(R.id.container_show_on_map).findViewById(R.id.switch_value);
        toggle.performClick();
        assertTrue(stored().contains("{\"VehicleId\":\"" + ids.get(0) + "\",\"ShowOnMap\":false}"));
        toggle.performClick();
        assertTrue(stored().contains("{\"VehicleId\":\"" + ids.get(0) + "\",\"ShowOnMap\":true}"));
        car.onBackPressed();
        String stored = stored();
        int hidden = ids.indexOf(stored.replaceAll(".*\"VehicleId\":\"([^\"]+)\",\"ShowOnMap\":false.*", "$1"));
        car = open(host.runUntil(a -> a == list, 2000), "Car " + (10 + hidden), String.valueOf(351040000000600L + hidden));
        car.findViewById(R.id.container_show_on_map).findViewById(R.id.switch_value).performClick();
        host.runUntil(a -> dialog(a) != null && Host.texts(dialog(a)).contains("Map limit reached"), 3000);
        assertTrue(Host.texts(dialog(car)).contains("You can show up to 10 cars on the map."));
        assertEquals(stored, stored());
    }

    /** A car whose device is still active can't be removed; an offline one is, after confirming. */
    @Test
    public void removeCar() throws Exception {
        String van = car("v4", "351040000000700", "{\"Name\":\"Van\"}", "14165551054");
        String truck = car("v4", "351040000000701", "{\"Name\":\"Truck\",\"Battery\":{\"Value\":12.6,\"Connected\":true}}", null);
        Activity list = carList("Van");
        Activity car = open(list, "Truck", "351040000000701");
        shadowOf(car).clickMenuItem(R.id.menu_remove_car);
        host.runUntil(a -> dialog(a) != null && Host.texts(dialog(a)).contains("Car still connected"), 3000);
        tapInDialog(car, "OK");
        car.onBackPressed();
        car = open(host.runUntil(a -> a == list, 2000), "Van", "351040000000700");
        shadowOf(car).clickMenuItem(R.id.menu_remove_car);
        host.runUntil(a -> dialog(a) != null && Host.texts(dialog(a)).contains("Remove Van?"), 3000);
        tapInDialog(car, "Remove");
        assertTrue(host.runUntil(a -> a == list && !Host.texts(a).contains("Van"), 5000) == list);
        String held = Host.api(email, PASSWORD, "GET", "vehicles", null);
        assertTrue(held.contains(truck) && !held.contains(van));
    }

    /** The nickname (not blank) goes to the cloud; colour and style go to the user's storage. */
    @Test
    public void carNameColourAndStyle() throws Exception {
        String van = car("v5", "351040000000800", "{\"Name\":\"Van\"}", "14165551055");
        open(carList("Van"), "Van", "351040000000800").findViewById(R.id.container_car_edit).performClick();
        Activity look = host.runUntil(a -> Host.texts(a).contains("Nickname"), 3000);
        assertEquals("The nickname cannot be empty.", refused(look, "Nickname", " "));
        edit(look, "Nickname", "Family van");
        assertTrue(Host.api(email, PASSWORD, "GET", "vehicles/" + van, null).contains("\"Name\":\"Family van\""));
        Host.tap(look, "Default color");
        host.runUntil(a -> dialog(a) != null, 2000);
        host.run(500);
        tapInDialog(look, "Blue");
        host.run(1000);
        ((ViewGroup) look.findViewById(R.id.grid_view)).getChildAt(6).performClick();
        host.run(1000);
        String stored = Host.http("GET", "/host/storage?owner=" + email, null).replace("\\\"", "\"");
        assertTrue(stored, stored.contains("{\"VehicleId\":\"" + van + "\",\"Color\":\"Blue\",\"Icon\":\"Suv\"}"));
        assertTrue(Host.texts(look).containsAll(Arrays.asList("Family van", "Blue")));
    }

    /** Merging fails while the VINs differ (the server's reason shows); once the same car, its trips move over. */
    @Test
    public void mergeDuplicateCars() throws Exception {
        String van = car("v6", "351040000000900", "{\"Name\":\"Van\",\"VIN\":\"1HGCM82633A004352\"}", "14165551056");
        String truck = car("v6", "351040000000901", "{\"Name\":\"Truck\",\"VIN\":\"2HGCM82633A004352\"}", null);
        Host.http("POST", "/host/vehicles/" + truck + "/trips", "{\"StartTimestamp\":\"2024-05-01T10:00:00.000Z\",\"EndTimestamp\":\"2024-05-01T10:30:00.000Z\"}");
        Activity list = carList("Van");
        Activity car = open(list, "Van", "351040000000900");
        shadowOf(car).clickMenuItem(R.id.menu_merge_car);
        host.runUntil(a -> Host.texts(a).contains("Truck"), 3000);
        ((View) Host.viewWithText(car.getWindow().getDecorView(), "Truck").getParent()).findViewById(R.id.radio).performClick();
        car.findViewById(R.id.btn_merge).performClick();
        host.runUntil(a -> dialog(a) != null, 2000);
        assertTrue(Host.texts(dialog(car)).contains("Trips from Truck will be moved to Van, and Truck will be removed."));
        tapInDialog(car, "Merge");
        host.runUntil(a -> dialog(a) != null && Host.texts(dialog(a)).contains("Merge failed"), 3000);
        assertTrue(Host.texts(dialog(car)).contains("The VINs do not match."));
        tapInDialog(car, "OK");
        Host.http("PUT", "/host/vehicles/" + truck, "{\"VIN\":\"1HGCM82633A004352\"}");
        host.run(300).findViewById(R.id.btn_merge).performClick();
        host.runUntil(a -> dialog(a) != null, 2000);
        tapInDialog(car, "Merge");
        assertTrue(Host.texts(host.runUntil(a -> a == list && Host.texts(a).contains("Cars merged"), 5000)).contains("Cars merged"));
        assertFalse(Host.api(email, PASSWORD, "GET", "vehicles", null).contains(truck));
        assertTrue(Host.api(email, PASSWORD, "GET", "vehicles/" + van + "/trips", null).contains("2024-05-01T10:00:00.000Z"));
    }

    /** Connects the phone to a claimed, plugged-in device: returns the connection screen scanning for it. */
    private Activity connecting(String who, String phone, String imei) throws Exception {
        return connecting(claim(addCar(who, phone), imei));
    }

    /** From the insert-SIM screen after a claim: plugs the device in; returns the connection screen scanning for it. */
    private Activity connecting(Activity sim) throws Exception {
        sim.findViewById(R.id.btn_continue).performClick();
        host.runUntil(a -> Host.texts(a).contains("Plug in your device"), 3000).findViewById(R.id.btn_continue).performClick();
        return host.runUntil(a -> Host.texts(a).contains("Scanning"), 5000);
    }

    /** A car of the user (made when the phone number is given) with a device in it and a GPS fix; returns the vehicle id. */
    private String car(String who, String imei, String vehicle, String phone) throws Exception {
        if (phone != null) {
            Host.startServer();
            email = "car-" + who + "@example.com";
            Host.register(email, PASSWORD, phone);
            this.phone = phone;
        }
        String id = field(Host.http("POST", "/host/mojios?owner=" + email, "{\"IMEI\":\"" + imei + "\"}"), "VehicleId");
        Host.http("PUT", "/host/vehicles/" + id, vehicle);
        Host.http("PUT", "/host/vehicles/" + id, "{\"Location\":{\"Lat\":43.65,\"Lng\":-79.38,\"Status\":[\"LOCKED\"]}}");
        return id;
    }

    /** Signs the user in, picks the car on home's selector (unless null) and opens Cars from the drawer; returns the car list. */
    private Activity carList(String pick) throws Exception {
        ShadowChoreographer.setPaused(true);
        host = new Host();
        Activity home = host.signIn(phone, PASSWORD);
        if (pick != null) {
            Host.tap(home, pick);
        }
        home = host.runUntil(a -> a.findViewById(R.id.layout_drawer) != null, 3000);
        drawer(home);
        Host.tap(home, "Cars");
        return host.runUntil(a -> Host.texts(a).contains("Add a car"), 3000);
    }

    /** Opens Home's drawer, its whole menu laid out. */
    private void drawer(Activity home) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.layout_drawer)).openDrawer(Gravity.START, false);
        host.run(300);
        tall(home.findViewById(R.id.container_nav).findViewById(R.id.recycler));
    }

    /** Taps the car in the (settled) car list; returns its screen, which shows the car's IMEI. */
    private Activity open(Activity list, String name, String imei) throws Exception {
        tall(host.run(1000).findViewById(R.id.recycler));
        Host.tap(list, name);
        Activity car = host.runUntil(a -> Host.texts(a).contains(imei), 3000);
        assertTrue(Host.texts(car).toString(), Host.texts(car).contains(imei));
        host.run(500);
        return car;
    }

    /** Lays the list out as on a tall screen, so that all its rows show. */
    private static void tall(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
    }

    /** Taps the row showing the text and saves the text typed into the edit dialog that opens. */
    private void edit(Activity screen, String row, String text) throws Exception {
        Host.tap(screen, row);
        host.runUntil(a -> dialog(a) != null, 2000);
        host.run(200);
        Host.type(dialog(screen).findViewById(R.id.edit), text);
        tapInDialog(screen, "Save");
        host.run(1000);
    }

    /** Types the text in the row's edit dialog and saves: returns the error the dialog shows, and cancels it. */
    private String refused(Activity screen, String row, String text) throws Exception {
        Host.tap(screen, row);
        host.runUntil(a -> dialog(a) != null, 2000);
        host.run(200);
        Dialog dialog = dialog(screen);
        Host.type(dialog.findViewById(R.id.edit), text);
        tapInDialog(screen, "Save");
        host.run(300);
        List<String> texts = Host.texts(dialog);
        tapInDialog(screen, "Cancel");
        host.run(300);
        return texts.get(texts.indexOf(text) + 1);
    }

    /** Signs a new user in (phone without a camera unless the test gave it one) and taps "Add a car" on the empty home. */
    private Activity addCar(String who, String phone) throws Exception {
        Activity home = signIn(who, phone);
        home.findViewById(R.id.img_add_car).performClick();
        return host.runUntil(a -> a.findViewById(R.id.container_content) != null, 5000);
    }

    /** A new user signs in. */
    private Activity signIn(String who, String phone) throws Exception {
        ShadowChoreographer.setPaused(true);
        host = new Host();
        email = "car-" + who + "@example.com";
        Host.register(email, PASSWORD, phone);
        return host.signIn(phone, PASSWORD);
    }

    /** Types the IMEI on the manual entry screen and continues; returns the next screen (insert SIM). */
    private Activity claim(Activity entry, String imei) throws Exception {
        typeImei(entry, imei);
        entry.findViewById(R.id.btn_continue).performClick();
        return host.runUntil(a -> Host.texts(a).contains("Insert SIM card"), 5000);
    }

    /** Lets the time pass on the phone: its looper runs on and the alarms that come due fire; then carries out what the app starts. */
    private void passTime(Duration time) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + time.toMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
        host.run(1000);
    }

    /** The dialog showing on top of the screen, or null. */
    private static Dialog dialog(Activity activity) {
        Dialog top = null;
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            top = d != null && d.isShowing() ? d : top;
        }
        return top;
    }

    /** Taps the text in the dialog showing on top of the screen. */
    private static void tapInDialog(Activity activity, String text) {
        Dialog top = dialog(activity);
        assertNotNull("no dialog for " + text, top);
        View view = Host.viewWithText(top.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
    }

    /** Types the IMEI into the manual entry boxes, one digit each. */
    private static void typeImei(Activity activity, String imei) {
        ViewGroup boxes = (ViewGroup) activity.findViewById(R.id.edit_imei).findViewById(R.id.container_edit_texts);
        for (int i = 0; i < imei.length(); i++) {
            Host.type(boxes.getChildAt(i), imei.substring(i, i + 1));
        }
    }

    /** The id of the user's (only) device, as the cloud holds it. */
    private String mojioId() throws Exception {
        return field(Host.api(email, PASSWORD, "GET", "mojios", null), "Id");
    }

    /** The connection state that the cloud keeps for the device in the user's storage (null when none), once it is the expected one (at most 5 s). */
    private String connectionState(String mojioId, String expected) throws Exception {
        String state = null;
        for (int i = 0; i < 50 && (i == 0 || !String.valueOf(expected).equals(String.valueOf(state))); i++) {
            String value = field(Host.http("GET", "/host/storage?owner=" + email, null), "connection-" + mojioId);
            state = value.startsWith("{") ? null : value.split(",")[0];
            host.run(100);
        }
        return state;
    }

    /** The user's stored values (JSON inside unescaped), after the app's requests of the last second. */
    private String stored() throws Exception {
        host.run(1000);
        return Host.http("GET", "/host/storage?owner=" + email, null).replace("\\\"", "\"");
    }

    /** The cloud's push that a device of the user was added to a car, as the phone's push service hands it on. */
    private void carAdded(String mojioId) {
        host.push("activities-all", "{\"Type\":\"Add\",\"Object\":{\"Type\":\"TelematicDevice\",\"Id\":\"" + mojioId + "\"},"
                + "\"Origin\":{\"Type\":\"TelematicDevice\",\"Id\":\"" + mojioId + "\"}}");
    }

    private static String field(String json, String name) {
        return json.replaceAll("(?s).*?\"" + name + "\":\"([^\"]*)\".*", "$1");
    }
}
