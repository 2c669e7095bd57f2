package io.moj.mobile.android.motion.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.DualKeyPreference;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.host.Host;
import io.moj.mobile.android.motion.util.NotificationUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home dashboard and vehicle map jobs, from the app's start with the stand-in cloud behind
 * it: each user has two cars whose devices reported a location, the Van at 1 Bay St and later the
 * Coupe at 2 King St, whose device has a Wi-Fi hotspot.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private static final String PW = "secret123";
    private static final LatLng VAN_AT = new LatLng(43.65, -79.38);
    private static final LatLng COUPE_AT = new LatLng(43.70, -79.40);
    private Host host;
    private String email;
    private String phone;
    private String van;
    private String coupe;

    /** The located car reported last is shown and becomes the selected one. */
    @Test
    public void homeShowsTheLatestLocatedCar() throws Exception {
        Activity home = home(1);
        assertEquals("Coupe", title(home));
        assertTrue(Host.texts(home).containsAll(Arrays.asList("Parked", "Near 2 King St", "Battery")));
        assertEquals(coupe, Preference.SELECTED_VEHICLE.getValue(home));
    }

    /** With no located car the user picks one from the selector, which also offers adding a car. */
    @Test
    public void selectorWhenNoCarIsLocated() throws Exception {
        host = new Host();
        email = "home-16@example.com";
        Host.register(email, PW, "14165552016");
        car("352000000000161", "", "{\"Name\":\"Van\"}");
        car("352000000000162", "", "{\"Name\":\"Coupe\"}");
        Activity home = host.signIn("14165552016", PW);
        assertTrue(Host.texts(home).containsAll(Arrays.asList("Home", "Van", "Coupe", "Add a car")));
        click("Add a car");
        assertEquals("OnboardingActivity", host.run(1000).getClass().getSimpleName());
    }

    /** The title opens the vehicle selector; picking the Van shows it. */
    @Test
    public void switchVehicleFromTheToolbar() throws Exception {
        Activity home = home(2);
        home.findViewById(R.id.txt_title).performClick();
        host.runUntil(a -> Host.viewWithText(windows().get(0), "Van") != null, 5000);
        click("Van");
        host.runUntil(a -> "Van".equals(title(a)), 5000);
        assertEquals("Van", title(home));
        assertTrue(Host.texts(home).contains("Near 1 Bay St"));
        assertEquals(van, Preference.SELECTED_VEHICLE.getValue(home));
    }

    /** A user without cars gets the add-car screen; the car image starts onboarding. */
    @Test
    public void emptyStateAddsTheFirstCar() throws Exception {
        host = new Host();
        Host.register("home-3@example.com", PW, "14165552003");
        Activity home = host.signIn("14165552003", PW);
        assertTrue(Host.texts(home).containsAll(Arrays.asList("Home", "Add a car")));
        home.findViewById(R.id.txt_learn_more).performClick(); // the product site, in the browser
        host.run(300);
        assertEquals(Intent.ACTION_VIEW, host.outside.get(host.outside.size() - 1).getAction());
        home.findViewById(R.id.img_add_car).performClick();
        assertEquals("OnboardingActivity", host.run(1000).getClass().getSimpleName());
    }

    /** The account header and each drawer item open their screens (or another app for links). */
    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        Activity home = home(4);
        RecyclerView list = home.findViewById(R.id.container_nav).findViewById(R.id.recycler);
        List<String> reached = new ArrayList<>();
        for (int i = -1; i < list.getAdapter().getItemCount(); i++) {
            ((DrawerLayout) home.findViewById(R.id.layout_drawer)).openDrawer(GravityCompat.START, false);
            host.run(200);
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 4000);
            View item = i < 0 ? home.findViewById(R.id.container_account) : list.findViewHolderForAdapterPosition(i).itemView;
            View clickable = clickable(item.findViewById(R.id.txt_title));
            if (clickable == null) {
                continue; // a header or divider
            }
            int outside = host.outside.size();
            clickable.performClick();
            Activity screen = host.run(1000);
            reached.add(host.outside.size() > outside ? host.outside.get(outside).getData().getScheme() : Host.texts(screen).get(0));
            if (screen != home) {
                screen.onBackPressed();
                host.run(500);
            }
        }
        assertEquals(Arrays.asList("Account", "Parking", "Roadside assistance", "Cars", "Wi-Fi hotspot", "Geofences",
                "Notifications", "Distracted driving", "https", "mailto", "Additional info", "Data privacy", "About", "https"), reached);
    }

    /** Two unseen notifications show on the bell; the list opens and they count as seen. */
    @Test
    public void badgeCountsUnseenNotifications() throws Exception {
        setUp(5);
        for (String name : new String[] {"Low fuel", "Battery low"}) {
            Host.http("POST", "/host/activities?owner=" + email, "{\"Type\":\"Announce\",\"NameMap\":{\"en\":\"" + name
                    + "\"},\"Object\":{\"Type\":\"FuelLevel\"},\"Target\":{\"Type\":\"Vehicle\",\"Id\":\"" + coupe
                    + "\",\"Name\":\"Coupe\"}}");
        }
        Activity home = host.signIn(phone, PW);
        assertEquals("2", ((TextView) home.findViewById(R.id.txt_count_badge)).getText().toString());
        home.findViewById(R.id.btn_notifications).performClick();
        Activity list = host.run(1500);
        assertTrue(Host.texts(list).containsAll(Arrays.asList("Notifications", "Low fuel", "Battery low")));
        list.onBackPressed();
        host.runUntil(a -> a.findViewById(R.id.container_count_badge).getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, home.findViewById(R.id.container_count_badge).getVisibility());
        assertTrue(Host.http("GET", "/host/storage?owner=" + email, null).contains("MOTION_COUNT_BADGE_TIMESTAMP"));
    }

    /** The map card follows the Coupe on its live trip and opens the full map on the route. */
    @Test
    public void mapCardOpensTheFullMap() throws Exception {
        setUp(6);
        String route = PolyUtil.encode(Arrays.asList(VAN_AT, new LatLng(43.69, -79.39), COUPE_AT)).replace("\\", "\\\\");
        String trip = Host.http("POST", "/host/vehicles/" + coupe + "/trips", "{\"Completed\":false,\"StartTimestamp\":\""
                + Instant.now().minusSeconds(600) + "\",\"Polyline\":\"" + route + "\",\"StartLocation\":{\"Lat\":43.65,"
                + "\"Lng\":-79.38,\"Address\":{\"FormattedAddress\":\"1 Bay St\"}}}").replaceAll(".*\"Id\":\"([^\"]+)\".*", "$1");
        Host.http("PUT", "/host/vehicles/" + coupe, "{\"CurrentTrip\":\"" + trip + "\",\"IgnitionState\":{\"Value\":true}}");
        Activity home = host.signIn(phone, PW);
        assertEquals(View.VISIBLE, home.findViewById(R.id.card_map).getVisibility());
        assertTrue(Host.texts(home).containsAll(Arrays.asList("Driving", "From 1 Bay St")));
        assertEquals(new LatLng(43.675, -79.39).toString(), round(map(home).getCameraPosition().target)); // the route's middle
        home.findViewById(R.id.container_for_click).performClick();
        Activity map = host.run(1500);
        assertEquals("MapActivity", map.getClass().getSimpleName());
        assertTrue(Host.texts(map).containsAll(Arrays.asList("Coupe", "Driving", "From 1 Bay St")));
        assertEquals(new LatLng(43.675, -79.39).toString(), round(map(map).getCameraPosition().target));
    }

    /** Fuel, battery and issues of the selected car; each, and the overview card, opens its car-status screen. */
    @Test
    public void statusCardsOpenCarStatus() throws Exception {
        Activity home = home(7);
        assertEquals(View.VISIBLE, home.findViewById(R.id.container_fuel_gauge).getVisibility());
        assertEquals("1", ((TextView) home.findViewById(R.id.txt_issues)).getText().toString());
        assertEquals("Good", ((TextView) home.findViewById(R.id.txt_battery)).getText().toString());
        String[] expected = {"Current fuel", "Current battery", "Code P0300", "Battery life"};
        int[] cards = {R.id.container_fuel, R.id.container_battery, R.id.container_issues, R.id.card_car_overview};
        for (int i = 0; i < cards.length; i++) {
            home.findViewById(cards[i]).performClick();
            Activity screen = host.run(1500);
            assertEquals(i < 3 ? "CarStatusDetailActivity" : "CarStatusActivity", screen.getClass().getSimpleName());
            assertTrue(Host.texts(screen).containsAll(Arrays.asList("Coupe", expected[i])));
            screen.onBackPressed();
            host.run(500);
        }
    }

    /** The last of three trips is shown and opens its detail; the history card opens the list. */
    @Test
    public void tripCardsOpenTripDetailAndHistory() throws Exception {
        setUp(8);
        for (int day = 1; day <= 3; day++) {
            Host.http("POST", "/host/vehicles/" + coupe + "/trips", "{\"StartTimestamp\":\"2024-05-0" + day
                    + "T10:00:00.000Z\",\"EndTimestamp\":\"2024-05-0" + day + "T10:25:00.000Z\",\"Duration\":1500000,"
                    + "\"Distance\":{\"Value\":1" + day + ".5,\"BaseValue\":1" + day + ".5,\"DistanceUnit\":\"KILOMETERS\","
                    + "\"BaseDistanceUnit\":\"KILOMETERS\"},\"StartLocation\":{\"Lat\":43.65,\"Lng\":-79.38,\"Address\":"
                    + "{\"FormattedAddress\":\"1 Bay St\"}},\"EndLocation\":{\"Lat\":43.7,\"Lng\":-79.4,\"Address\":"
                    + "{\"FormattedAddress\":\"2 King St\"}}}");
        }
        Activity home = host.signIn(phone, PW);
        assertTrue(Host.texts(home.findViewById(R.id.card_last_trip)).containsAll(Arrays.asList("Last trip: Fri, May 3, 2024",
                "1 Bay St", "2 King St", "13.5", "km", "25", "min")));
        assertEquals(3, DualKeyPreference.TRIP_COUNT.getIntValue(home, coupe, 0));
        home.findViewById(R.id.container_trip_locations).performClick();
        Activity detail = host.run(1500);
        assertTrue(Host.texts(detail).containsAll(Arrays.asList("Trip details", "Fri, May 3, 2024", "13.5")));
        detail.onBackPressed();
        host.run(500);
        home.findViewById(R.id.card_trip_history).performClick();
        assertTrue(Host.texts(host.run(1500)).containsAll(Arrays.asList("Trip history", "Thu, May 2, 2024")));
    }

    /** The Coupe's hotspot shows online with its name and opens its Wi-Fi settings. */
    @Test
    public void wifiCardShowsTheHotspot() throws Exception {
        Activity home = home(9);
        assertEquals(Arrays.asList("Wi-Fi: CoupeNet", "Online", "Carrier LTE"), Host.texts(home.findViewById(R.id.card_wifi)));
        home.findViewById(R.id.card_wifi).performClick();
        Activity wifi = host.run(1500);
        assertTrue(Host.texts(wifi).containsAll(Arrays.asList("Wi-Fi hotspot", "Coupe", "Network name", "CoupeNet")));
    }

    /** With two emergency contacts, SOS is confirmed and sent; the cloud texts both contacts where the car is. */
    @Test
    public void sendSos() throws Exception {
        Activity home = withContacts(10);
        assertTrue(Host.texts(home.findViewById(R.id.card_sos)).contains("Send SOS"));
        home.findViewById(R.id.card_sos).performClick();
        host.run(300);
        click("Send now");
        host.runUntil(a -> sms("14165559102").contains("Lat"), 5000);
        assertTrue(Host.texts(home).contains("SOS message sent"));
        for (String contact : new String[] {"14165559101", "14165559102"}) {
            assertTrue(sms(contact).contains("\"Lat\":43.7,\"Lng\":-79.4"));
        }
    }

    /** Without contacts the card asks for them and leads to the SOS settings. */
    @Test
    public void sosAsksForContactsFirst() throws Exception {
        Activity home = home(17);
        assertTrue(Host.texts(home.findViewById(R.id.card_sos)).contains("Add emergency contacts"));
        home.findViewById(R.id.card_sos).performClick();
        host.run(300);
        assertTrue(Host.texts(windows().get(0)).contains("No emergency contacts"));
        click("Go to settings");
        assertTrue(Host.texts(host.run(1500)).containsAll(Arrays.asList("SOS", "Emergency contacts (0)")));
    }

    /** The car loses its GPS fix as SOS is sent; the cloud's refusal is shown as its message. */
    @Test
    public void sosErrorShowsItsMessage() throws Exception {
        Activity home = withContacts(18);
        home.findViewById(R.id.card_sos).performClick();
        host.run(300);
        Host.http("PUT", "/host/vehicles/" + coupe, "{\"Location\":{\"Status\":[]}}");
        click("Send now");
        host.runUntil(a -> find("Your car's location is unknown.") != null, 5000);
        assertTrue(Host.texts(windows().get(0)).contains("Your car's location is unknown."));
        assertTrue(sms("14165559181").contains("Message"));
    }

    /** The roadside card leads to the terms; accepting them is stored and the card goes. */
    @Test
    public void roadsideAssistanceOfferAccepted() throws Exception {
        Activity home = home(11);
        click("Roadside help is included with your car. Tap to learn more.");
        Activity terms = host.run(1500);
        assertTrue(Host.texts(terms).contains("Roadside assistance terms"));
        terms.findViewById(R.id.webview).scrollTo(0, 100);
        terms.findViewById(R.id.btn_accept).performClick();
        host.run(1500);
        assertTrue(Host.texts(windows().get(0)).contains("Roadside assistance on"));
        assertEquals(View.GONE, home.findViewById(R.id.view_card_roadside_assistance).getVisibility());
        assertTrue(Host.http("GET", "/host/storage?owner=" + email, null).contains("\"Motion.TMUS.AllState.1\":\"accepted\""));
    }

    /** Closing the card declines the offer for good. */
    @Test
    public void roadsideOfferClosed() throws Exception {
        Activity home = home(19);
        home.findViewById(R.id.view_card_roadside_assistance).findViewById(R.id.img_close).performClick();
        host.run(1000);
        assertEquals(View.GONE, home.findViewById(R.id.view_card_roadside_assistance).getVisibility());
        assertTrue(Host.http("GET", "/host/storage?owner=" + email, null).contains("\"Motion.TMUS.AllState.1\":\"declined\""));
    }

    /** Opening home fetches the sound settings and registers for push (no What's New for this version). */
    @Test
    public void homeSyncsSoundsAndPush() throws Exception {
        setUp(12);
        String me = asUser("GET", "/v2/me", null).replaceAll(".*\"Id\":\"([^\"]+)\".*", "$1");
        asUser("PUT", "/v2/users/" + me + "/storage/Motion.Sound.Vehicles", "\"{\\\"" + coupe + "\\\":{\\\"UseDefault\\\":false}}\"");
        Activity home = host.signIn(phone, PW);
        assertTrue(NotificationUtils.areNotificationsEnabled(home, coupe));
        String token = Preference.GCM_INSTANCE_ID.getValue(home);
        assertTrue(Host.http("GET", "/host/observers?owner=" + email, null).contains("\"DeviceRegistrationId\":\"" + token + "\""));
        assertEquals("HomeActivity", host.current().getClass().getSimpleName());
    }

    /** The full map shows both cars; markers, zoom buttons and the vehicle selector work. */
    @Test
    public void fullScreenMap() throws Exception {
        Activity map = fullMap(13);
        tap(map, COUPE_AT);
        host.run(300);
        assertTrue(Host.texts(map).contains("2 King St"));
        map.findViewById(R.id.fab_bottom).performClick(); // frames the car and me
        host.run(300);
        assertEquals(43.68, map(map).getCameraPosition().target.latitude, 1e-3);
        map.findViewById(R.id.fab_top).performClick(); // zooms to me
        host.run(300);
        assertEquals(43.66, map(map).getCameraPosition().target.latitude, 1e-4);
        tap(map, VAN_AT); // the other car's marker selects it
        host.runUntil(a -> "Van".equals(title(a)), 3000);
        assertTrue(Host.texts(map).contains("Near 1 Bay St"));
        assertEquals(van, Preference.SELECTED_VEHICLE.getValue(map));
        map.findViewById(R.id.txt_title).performClick();
        host.runUntil(a -> Host.viewWithText(windows().get(0), "Coupe") != null, 3000);
        click("Coupe");
        host.runUntil(a -> "Coupe".equals(title(a)), 3000);
        assertEquals(coupe, Preference.SELECTED_VEHICLE.getValue(map));
    }

    /** When the shown car no longer has a location, the full map takes its marker off. */
    @Test
    public void fullMapDropsTheMarkerOfACarThatLostItsLocation() throws Exception {
        Activity map = fullMap(20);
        List<Marker> markers = ReflectionHelpers.getField(map(map), "markers");
        java.util.function.Predicate<Marker> atCoupe = m -> round(COUPE_AT).equals(round(m.getPosition()));
        assertTrue(markers.stream().anyMatch(atCoupe));
        Host.http("PUT", "/host/vehicles/" + coupe, "{\"Location\":null}");
        host.comeBack(); // back to the map, which reloads the cars
        host.runUntil(a -> markers.stream().noneMatch(atCoupe), 5000);
        assertTrue(markers.stream().noneMatch(atCoupe));
    }

    /** A marker's info window leads to street view only where a panorama exists; the host has none. */
    @Test
    public void streetViewFromMarker() throws Exception {
        Activity map = fullMap(14);
        tap(map, COUPE_AT);
        host.run(300);
        click("2 King St");
        host.run(300);
        assertEquals(View.VISIBLE, map.findViewById(R.id.container_map).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.fab_bottom).getVisibility());
    }

    /** The map's overflow shares the car's location as a maps link, through the phone's share sheet. */
    @Test
    public void shareVehicleLocation() throws Exception {
        Activity map = fullMap(15);
        map.findViewById(R.id.img_overflow).performClick();
        host.run(300);
        click("Share location");
        host.run(300);
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://maps.google.com/maps?q=43.700001%2C-79.400002%20(Coupe)",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    // Steps

    /** Puts in a new user home-n with two located cars (the Van, then the Coupe with a hotspot). */
    private void setUp(int n) throws Exception {
        host = new Host();
        email = "home-" + n + "@example.com";
        phone = "1416555" + (2000 + n);
        Host.register(email, PW, phone);
        van = car(String.format("352000000%06d", n * 10 + 1), "", located("Van", VAN_AT, "1 Bay St", 60000));
        coupe = car(String.format("352000000%06d", n * 10 + 2), ",\"WifiRadio\":{\"SSID\":\"CoupeNet\",\"Status\":\"CONNECTED\"}",
                located("Coupe", COUPE_AT, "2 King St", 5000));
    }

    private Activity home(int n) throws Exception {
        setUp(n);
        return host.signIn(phone, PW);
    }

    /** Signs in a user whose emergency contacts (set up on another phone) are on the cloud; returns home. */
    private Activity withContacts(int n) throws Exception {
        setUp(n);
        for (int i = 1; i <= 2; i++) {
            asUser("POST", "/v2/sos/contacts", "{\"Name\":\"Contact " + i + "\",\"PhoneNumber\":\"1416555" + (9000 + n * 10 + i) + "\"}");
        }
        return host.signIn(phone, PW);
    }

    /** From home (the phone has a GPS fix), the map card opens the full-screen map. */
    private Activity fullMap(int n) throws Exception {
        Activity home = home(n);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.66);
        fix.setLongitude(-79.39);
        fix.setTime(System.currentTimeMillis());
        home.findViewById(R.id.container_for_click).performClick();
        Activity map = host.run(1500);
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        host.run(300);
        return map;
    }

    /** Claims a device for the user and reports the car's state as its device would; returns the vehicle id. */
    private String car(String imei, String device, String state) throws Exception {
        String mojio = Host.http("POST", "/host/mojios?owner=" + email, "{\"IMEI\":\"" + imei + "\"" + device + "}");
        String id = mojio.replaceAll(".*\"VehicleId\":\"([^\"]+)\".*", "$1");
        Host.http("PUT", "/host/vehicles/" + id, state);
        return id;
    }

    private static String located(String name, LatLng at, String address, long agoMillis) {
        String t = "\"" + Instant.ofEpochMilli(System.currentTimeMillis() - agoMillis) + "\"";
        return "{\"Name\":\"" + name + "\",\"LastContactTime\":" + t + ",\"GatewayTime\":" + t + ",\"Location\":{\"Lat\":"
                + at.latitude + ",\"Lng\":" + at.longitude + ",\"Status\":[\"LOCKED\"],\"Timestamp\":" + t
                + ",\"Address\":{\"FormattedAddress\":\"" + address + "\"}},\"FuelLevel\":{\"Value\":62,\"BaseValue\":62,"
                + "\"FuelLevelUnit\":\"PERCENTAGE\",\"BaseFuelLevelUnit\":\"PERCENTAGE\",\"RiskSeverity\":\"NONE\"},"
                + "\"Battery\":{\"Value\":12.6,\"BaseValue\":12.6,\"VoltageUnit\":\"VOLTS\",\"BaseVoltageUnit\":\"VOLTS\","
                + "\"Connected\":true,\"RiskSeverity\":\"LOW\"},\"IgnitionState\":{\"Value\":false},"
                + "\"DiagnosticCodes\":[{\"Code\":\"P0300\",\"Description\":\"Misfire\",\"Severity\":\"HIGH\",\"Timestamp\":" + t + "}]}";
    }

    /** A request to the cloud's API as the user makes it elsewhere (another phone or the web). */
    private String asUser(String method, String path, String json) throws IOException {
        String token = Host.http("POST", "/oauth2/token", "grant_type=password&username=" + email + "&password=" + PW)
                .replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("mojio.server") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes("UTF-8"));
        }
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** The last text message the cloud sent to the phone number. */
    private static String sms(String phoneDigits) {
        try {
            return Host.http("GET", "/host/sms?phone=" + phoneDigits, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String round(LatLng at) {
        return new LatLng(Math.round(at.latitude * 1e4) / 1e4, Math.round(at.longitude * 1e4) / 1e4).toString();
    }

    private static String title(Activity home) {
        return ((TextView) home.findViewById(R.id.txt_title)).getText().toString();
    }

    /** The map of the screen's (first) map fragment, as the map library hands it over. */
    private GoogleMap map(Activity activity) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        mapFragment(((FragmentActivity) activity).getSupportFragmentManager().getFragments()).getMapAsync(m -> map[0] = m);
        host.run(100);
        return map[0];
    }

    private static SupportMapFragment mapFragment(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            SupportMapFragment found = f instanceof SupportMapFragment ? (SupportMapFragment) f
                    : f.isAdded() ? mapFragment(f.getChildFragmentManager().getFragments()) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** A finger tap on the map where the place is on screen. */
    private void tap(Activity activity, LatLng place) throws Exception {
        Point p = map(activity).getProjection().toScreenLocation(place);
        View view = mapFragment(((FragmentActivity) activity).getSupportFragmentManager().getFragments()).getView();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /** The app's windows, newest first (screens, dialogs, popups). */
    private static List<View> windows() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        for (String name : global.getViewRootNames()) {
            roots.add(0, global.getRootView(name));
        }
        return roots;
    }

    private static View clickable(View view) {
        while (view != null && !view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    /** Taps the shown text in the newest window that has it (a list row, or the clickable view around it). */
    private static void click(String text) {
        View view = find(text);
        if (view == null) throw new AssertionError("No \"" + text + "\" shown");
        view = clickable(view);
        if (!view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
    }

    private static View find(String text) {
        for (View root : windows()) {
            View found = Host.viewWithText(root, text);
            if (found != null) return found;
        }
        return null;
    }
}
