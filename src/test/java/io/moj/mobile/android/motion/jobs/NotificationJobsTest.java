/*
 * Tests the activity stream end to end: each test seeds a user, a car, its VIN details and a trip
 * through Host.http, posts stream activities, then signs in and opens the stream from the home
 * screen's bell. user() must run first because it sets the host, account and ids that car(), put()
 * and activity() read. activity() stamps each entry a minute after the last one through the
 * published counter, so posting order sets the list's newest-first order. open() and detail()
 * scroll to a row, tap it and wait for the next screen, and back() waits until the list is in
 * front again. JSON is written with single quotes and turned into real JSON by j().
 */
package io.moj.mobile.android.motion.jobs;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.host.Host;
import io.moj.mobile.android.motion.ui.notification.NotificationListActivity;
import io.moj.mobile.android.motion.ui.notification.detail.BatteryDetailFragment;
import io.moj.mobile.android.motion.ui.notification.detail.DeviceUnpluggedDetailFragment;
import io.moj.mobile.android.motion.ui.notification.detail.DisturbanceAlertDetailFragment;
import io.moj.mobile.android.motion.ui.notification.detail.EngineLightDetailFragment;
import io.moj.mobile.android.motion.ui.notification.detail.EnterGeofenceDetailFragment;
import io.moj.mobile.android.motion.ui.notification.detail.HighSpeedDetailFragment;
import io.moj.mobile.android.motion.ui.notification.detail.TowAlertDetailFragment;
import io.moj.mobile.android.motion.ui.trip.detail.TripDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Activity stream jobs, from the app's start with the stand-in cloud behind it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private static final String PW = "secret123";
    private static final String VIN = "1HGCM82633A004352";
    /**
     * Single-quoted like all JSON here; j() turns each quote into a double quote, so no text in
     * these strings may contain an apostrophe.
     */
    private static final String PLACE = "'Location':{'Name':'100 Queen St W, Toronto','Latitude':43.6532,'Longitude':-79.3832}";

    private Host host;
    private String email;
    private String phone;
    private String vehicleId;
    private String tripId;
    /**
     * The minute offset of the next activity() call; each test gets a new instance, so it starts
     * at 0.
     */
    private int published;

    /** The stream shows its first 100 activities; on this first open, scrolling pages in the rest; the badge time is stored. */
    @Test
    public void activityStreamPages() throws Exception {
        user(1);
        for (int i = 0; i < 100; i++) {
            // Minute is i % 60 and second is i / 60, so the 100 times stay in one hour and never
            // repeat: i = 0 gives 10:00:00 and i = 99 gives 10:39:01.
            activityAt(String.format("2024-04-01T10:%02d:%02d.000Z", i % 60, i / 60),
                    "{'Type':'Announce','Object':{'Type':'Battery'},'Target':" + car() + ",'NameMap':{'en':'Battery is low " + i + "'}}");
        }
        // These three go through activity() at 12:00, 12:01 and 12:02, after all the battery
        // activities, so they head the list with the last one first.
        activity("{'Type':'Arrive','Target':" + car() + ",'Result':{'Id':'" + tripId + "'}," + PLACE + "}");
        activity("{'Type':'Announce','Object':{'Type':'SpeedLimit'},'Target':" + car() + "," + PLACE + ",'NameMap':{'en':'Van went 130 km/h'}}");
        activity("{'Type':'Announce','Object':{'Type':'FuelLevel'},'Target':" + car() + ",'NameMap':{'en':'Fuel is below 15%'}}");
        Activity list = stream(signIn());
        assertEquals(Arrays.asList("Fuel is below 15%", "Van went 130 km/h", "Trip completed at 100 Queen St W, Toronto"),
                titles(list).subList(0, 3)); // newest first
        // There are 103 activities, but the first page holds 100; the extra row is the footer.
        assertEquals(101, rows(list).getAdapter().getItemCount()); // the first page of 100, and the paging footer
        String user = Host.api(email, PW, "GET", "me", null).replaceAll(".*\"Id\":\"([^\"]+)\".*", "$1");
        // Opening the stream stores the time it was seen under this storage key, and the test only
        // checks that a date was stored.
        assertTrue(Host.api(email, PW, "GET", "users/" + user + "/storage/MOTION_COUNT_BADGE_TIMESTAMP", null)
                .matches("\"\\d{4}-\\d\\d-\\d\\dT.*\"")); // seen now: the home badge clears

        RecyclerView rows = rows(list);
        // Each round scrolls to the last row, which asks for the next page, until the oldest
        // battery activity appears or 15 s pass.
        host.runUntil(a -> { // scrolls to the end, which pages in the rest
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            return Host.texts(rows).contains("Battery is low 0");
        }, 15000);
        // All 103 activities are loaded now, and the count of 104 still includes the extra row.
        assertEquals(104, rows.getAdapter().getItemCount());
        assertTrue(Host.texts(rows).toString(), Host.texts(rows).contains("Battery is low 0")); // the oldest, from page 2
    }

    /** Each activity opens its own screen: a finished trip its trip, the others their detail. */
    @Test
    public void eachActivityOpensItsDetail() throws Exception {
        user(2);
        activity("{'Type':'Arrive','Target':" + car() + ",'Result':{'Id':'" + tripId + "'}," + PLACE + "}");
        activity("{'Type':'Announce','Object':{'Type':'Battery'},'Target':" + car() + ",'NameMap':{'en':'Battery is low'}}");
        activity("{'Type':'Announce','Object':{'Type':'CheckEngineLight'},'Target':" + car() + ",'NameMap':{'en':'Check engine light on'}}");
        activity("{'Type':'Move','Target':" + car() + "," + PLACE + "}");
        activity("{'Type':'Remove','Origin':" + car() + "," + PLACE + ",'NameMap':{'en':'Device unplugged'}}");
        Activity list = stream(signIn());
        Activity trip = open(list, "Trip completed at 100 Queen St W, Toronto");
        // The trip's 1800000 ms duration is 30 minutes, shown as "30" and "min".
        assertTrue(trip instanceof TripDetailActivity && Host.texts(trip).containsAll(Arrays.asList("30", "min")));
        back(trip, list);
        back(detail(list, "Battery is low", BatteryDetailFragment.class, "Low battery"), list);
        back(detail(list, "Check engine light on", EngineLightDetailFragment.class, "Check engine light"), list);
        back(detail(list, "Disturbance near 100 Queen St W, Toronto", DisturbanceAlertDetailFragment.class, "Disturbance alert"), list);
        detail(list, "Device unplugged", DeviceUnpluggedDetailFragment.class, "100 Queen St W, Toronto");
    }

    /** Speeding, geofence and tow alerts show time, address and the car's place on a map (with the fence's circle). */
    @Test
    public void locationAlertDetails() throws Exception {
        user(3);
        activity("{'Type':'Announce','Object':{'Type':'SpeedLimit'},'Target':" + car() + "," + PLACE + ",'NameMap':{'en':'Van went 130 km/h'}}");
        activity("{'Type':'Arrive','Object':{'Type':'Geofence','Location':{'Latitude':43.65,'Longitude':-79.38,'Radius':500}},'Target':"
                + car() + "," + PLACE + ",'NameMap':{'en':'Home'}}");
        activity("{'Type':'Leave','Target':" + car() + "," + PLACE + ",'NameMap':{'en':'Van is moving'}}");
        Activity list = stream(signIn());
        LatLng place = new LatLng(43.6532, -79.3832);
        Activity speed = detail(list, "Van went 130 km/h", HighSpeedDetailFragment.class, "100 Queen St W, Toronto");
        // The speeding alert was the first activity() call, so it was published at 12:00, the time
        // the detail screen shows.
        assertTrue(Host.texts(speed).toString().contains("Friday, May 3, 2024 at 12:00")); // when it was published
        back(speed, list);
        Activity fence = detail(list, "Home", EnterGeofenceDetailFragment.class, "100 Queen St W, Toronto");
        // The map's circles and markers are read from its private fields, since the test has no
        // other way in.
        List<Circle> circles = ReflectionHelpers.getField(map(fence), "circles");
        // The fence's 500 m radius and center come from the geofence object in the activity, not
        // from its Location field.
        assertEquals(500, circles.get(0).getRadius(), 0.1);
        assertEquals(43.65, circles.get(0).getCenter().latitude, 1e-4);
        back(fence, list);
        // The tow alert shows the car's place from the activity's Location as a marker.
        Activity tow = detail(list, "Van is moving", TowAlertDetailFragment.class, "Tow alert", "100 Queen St W, Toronto");
        List<Marker> markers = ReflectionHelpers.getField(map(tow), "markers");
        assertEquals(place.latitude, markers.get(0).getPosition().latitude, 1e-4);
        assertEquals(place.longitude, markers.get(0).getPosition().longitude, 1e-4);
    }

    /** A trouble code fetches the car's state for its details; low fuel and the code send the maps app searching nearby. */
    @Test
    public void vehicleHealthDetails() throws Exception {
        user(4);
        activity("{'Type':'Add','Object':{'Type':'Dtc','Name':'P0300','SummaryMap':{'en':'Random misfire detected'}},'Target':" + car()
                + ",'NameMap':{'en':'P0300 found'}}");
        activity("{'Type':'Announce','Object':{'Type':'FuelLevel'},'Target':" + car() + ",'NameMap':{'en':'Fuel is below 15%'}}");
        Activity list = stream(signIn());
        Activity fuel = open(list, "Fuel is below 15%");
        assertTrue(Host.texts(fuel).containsAll(Arrays.asList("Fuel is below 15%", "Find a gas station")));
        Host.tap(fuel, "Find a gas station");
        // Tapping the button sends one geo: intent out of the app; its coordinates are the car's
        // location with the query appended.
        host.runUntil(a -> host.outside.size() == 1, 5000);
        assertTrue(host.outside.get(0).getData().toString().matches("geo:43\\.65\\d*,-79\\.3\\d*\\?q=gas station")); // near the car
        back(fuel, list);
        Activity dtc = open(list, "P0300 found");
        // The trouble code's instructions come from the car's state, which is fetched after the
        // screen opens, so the test waits for them.
        host.runUntil(a -> Host.texts(a).contains("Have the ignition checked."), 10000);
        assertTrue(Host.texts(dtc).containsAll(Arrays.asList("Code", "P0300", "Severity", "High", "Random misfire detected",
                "Have the ignition checked.")));
        Host.tap(dtc, "Find a mechanic");
        host.runUntil(a -> host.outside.size() == 2, 5000);
        assertTrue(host.outside.get(1).getData().toString().endsWith("?q=mechanic"));
    }

    /** A recall (from the VIN details, by its component), a new car and a carrier message (one with no text too). */
    @Test
    public void recallNewCarAndCarrierMessage() throws Exception {
        user(5);
        activity("{'Type':'Add','Object':{'Type':'Recall','Id':'AIRBAG-1'},'Target':" + car() + ",'NameMap':{'en':'New recall'}}");
        activity("{'Type':'Add','Object':{'Type':'TelematicDevice'},'Origin':" + car() + ",'NameMap':{'en':'Van connected'}}");
        activity("{'Type':'Announce','Object':{'Type':'Note','SummaryMap':{'en':'Your plan renews in 5 days.'}},'Target':{'Id':'plan-1','AttributedTo':"
                + car() + "},'NameMap':{'en':'Carrier message'}}");
        activity("{'Type':'Announce','Object':{'Type':'Note'},'Target':{'Id':'plan-2','AttributedTo':" + car() + "},'NameMap':{'en':'Carrier notice'}}");
        Activity list = stream(signIn());
        Activity recall = open(list, "New recall");
        // The recall's details come from the VIN details, matched through the recall's component
        // id, and they load after the screen opens.
        host.runUntil(a -> Host.texts(a).contains("Find a dealer"), 10000);
        assertTrue(Host.texts(recall).containsAll(Arrays.asList("AIRBAG-1", "January 15, 2024", "The inflator may rupture.",
                "Metal fragments may strike occupants.", "Dealers will replace the inflator.")));
        // The recall was found, so no empty-state dialog fragment was added.
        assertNull(((FragmentActivity) recall).getSupportFragmentManager().findFragmentByTag("DIALOG_EMPTY_TAG"));
        back(recall, list);
        Activity car = open(list, "Van connected");
        assertTrue(Host.texts(car).containsAll(Arrays.asList("New car added", "A new car was added to your account.")));
        back(car, list);
        Activity message = open(list, "Carrier message");
        host.runUntil(a -> Host.texts(a).contains("Your plan renews in 5 days."), 10000);
        assertTrue(Host.texts(message).containsAll(Arrays.asList("Service message", "Your plan renews in 5 days.")));
        back(message, list);
        // The second carrier note has no summary text, so the test checks that the app shows its
        // screen without a background crash.
        assertTrue(Host.texts(openUncrashed(list, "Carrier notice")).contains("Service message"));
    }

    // The user's data on the cloud, as the car's device and the cloud report it.

    /** A user (number n) with a car (VIN, a trouble code), its decoded VIN with a recall, and a trip. */
    private void user(int n) throws Exception {
        host = new Host();
        email = "stream" + n + "@example.com";
        // n takes two digits in both the phone number and the IMEI, so each test from 1 to 99 gets
        // its own account and device.
        phone = "141655594" + String.format("%02d", n);
        Host.register(email, PW, phone);
        // The leading greedy .* makes the regex take the last "VehicleId" value in the response.
        vehicleId = Host.http("POST", "/host/mojios?owner=" + email, j("{'IMEI':'3590000000094" + String.format("%02d", n) + "'}"))
                .replaceAll(".*\"VehicleId\":\"([^\"]+)\".*", "$1");
        // The car's state holds the VIN, the location the maps intents use, and the trouble code
        // the detail screen reads.
        put("", "{'Name':'Van','VIN':'" + VIN + "','LastContactTime':'2024-05-03T11:00:00.000Z','Location':{'Lat':43.65,'Lng':-79.38,'Status':['LOCKED']},"
                + "'DiagnosticCodes':[{'Code':'P0300','Description':'Random misfire detected','Instructions':'Have the ignition checked.',"
                + "'Severity':'HIGH','Timestamp':'2024-05-03T10:00:00.000Z'}]}");
        put("/vindetails", "{'VIN':'" + VIN + "','Make':'Honda','Model':'Accord','Year':2003,'Recalls':[{'Title':'Airbag inflator',"
                + "'RecalledComponentId':'AIRBAG-1','DefectSummary':'The inflator may rupture.','ConsequenceSummary':'Metal fragments may strike occupants.',"
                + "'CorrectiveAction':'Dealers will replace the inflator.','ReportReceivedDate':'2024-01-15T00:00:00.000Z'}]}");
        // A 30-minute trip whose id the "Arrive" activities point to.
        tripId = Host.http("POST", "/host/vehicles/" + vehicleId + "/trips", j("{'StartTimestamp':'2024-05-03T10:00:00.000Z',"
                + "'EndTimestamp':'2024-05-03T10:30:00.000Z','Duration':1800000}")).replaceAll(".*\"Id\":\"([^\"]+)\".*", "$1");
    }

    /** An activity of the user's stream, each one published a minute after the one before. */
    private void activity(String json) throws Exception {
        // The counter goes up after formatting, so the calls are stamped 12:00, 12:01, 12:02 and
        // so on; past 59 the minute would be invalid.
        activityAt(String.format("2024-05-03T12:%02d:00.000Z", published++), json);
    }

    private void activityAt(String time, String json) throws Exception {
        String times = "{'Published':'" + time + "','StartTime':'" + time + "','EndTime':'" + time + "',";
        // substring(1) drops the JSON's opening brace so the time fields can be spliced in front.
        // The JSON must therefore start with '{'.
        Host.http("POST", "/host/activities?owner=" + email, j(times + json.substring(1)));
    }

    private String car() {
        return "{'Id':'" + vehicleId + "','Type':'Vehicle','Name':'Van'}";
    }

    private void put(String path, String json) throws Exception {
        Host.http("PUT", "/host/vehicles/" + vehicleId + path, j(json));
    }

    private static String j(String json) {
        return json.replace('\'', '"');
    }

    // The user's steps.

    private Activity signIn() throws Exception {
        host.signIn(phone, PW);
        // Sign-in is done only once home shows both the bell and the car overview card, so the car
        // data has loaded.
        return host.runUntil(a -> a.findViewById(R.id.btn_notifications) != null && a.findViewById(R.id.card_car_overview).isShown(), 15000);
    }

    /** The bell on the home screen opens the activity stream. */
    private Activity stream(Activity home) throws Exception {
        home.findViewById(R.id.btn_notifications).performClick();
        // More than one item means at least one activity has loaded besides the extra row.
        return host.runUntil(a -> a instanceof NotificationListActivity && rows(a).getAdapter().getItemCount() > 1, 15000);
    }

    /** Scrolls the list to the activity with that title and taps it; returns the screen it opens. */
    private Activity open(Activity list, String title) throws Exception {
        RecyclerView rows = rows(list);
        // Rows are built only when on screen, so the loop scrolls one position at a time until the
        // title is shown or every position has been tried.
        for (int i = 0; !Host.texts(rows).contains(title) && i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            host.run(100);
        }
        Host.tap(list, title);
        // The next screen must differ from the list and show more than two texts, so a blank
        // screen that is still loading does not count.
        return host.runUntil(a -> a != list && Host.texts(a).size() > 2, 10000);
    }

    /** Opens the activity as open() does and lets its screen settle; fails if the app crashed meanwhile on a background thread (a phone ends the app). */
    private Activity openUncrashed(Activity list, String title) throws Exception {
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler phone = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on any thread are captured instead of ending the run. The previous
        // handler is put back in finally, even when open() fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            Activity screen = open(list, title);
            // One more second lets background work finish, so a late crash is caught as well.
            host.run(1000);
            if (crash[0] != null) {
                throw new AssertionError("The app crashed opening " + title, crash[0]);
            }
            return screen;
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(phone);
        }
    }

    /** Opens the activity, checks its detail screen shows the texts, and returns it. */
    private Activity detail(Activity list, String title, Class<?> screen, String... shown) throws Exception {
        Activity detail = open(list, title);
        // The detail fragment sits in container_content, and its class shows which detail screen
        // was chosen for the activity.
        Fragment fragment = ((FragmentActivity) detail).getSupportFragmentManager().findFragmentById(R.id.container_content);
        assertTrue(title + ": " + fragment, screen.isInstance(fragment));
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).containsAll(Arrays.asList(shown)));
        return detail;
    }

    private void back(Activity detail, Activity list) throws Exception {
        detail.onBackPressed();
        // The list activity is reused on return, so the wait compares identity, not type.
        host.runUntil(a -> a == list, 10000);
    }

    /** The titles of the activities the list shows, in order. */
    private static List<String> titles(Activity list) {
        List<String> titles = new java.util.ArrayList<>();
        RecyclerView rows = rows(list);
        // Only rows now laid out are read, and rows without a title view, such as the footer, are
        // skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View title = rows.getChildAt(i).findViewById(R.id.txt_activity_title);
            if (title != null) {
                titles.add(((android.widget.TextView) title).getText().toString());
            }
        }
        return titles;
    }

    private static RecyclerView rows(Activity list) {
        return find(list.getWindow().getDecorView(), RecyclerView.class);
    }

    private GoogleMap map(Activity screen) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        // The map fragment is a child of the first fragment in the screen's fragment manager.
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment) {
                ((SupportMapFragment) f).getMapAsync(m -> map[0] = m);
            }
        }
        // Running the host for 200 ms delivers the callback; if it has not come by then, null is
        // returned.
        host.run(200);
        return map[0];
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search: the view itself is checked before its children, and the first match
        // in child order is returned, or null if none.
        if (type.isInstance(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
