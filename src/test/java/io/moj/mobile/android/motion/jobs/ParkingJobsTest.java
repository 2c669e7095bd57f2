/*
 * Robolectric tests that drive the parking map, reservation screens and payment-method screens by
 * taps, map gestures, pickers and dialogs, then check both what the screen shows and what the
 * server stored. Each test first calls openParking or paymentMethods, which create a fresh Host,
 * register a user and set the email, lat, lng, bay and king fields that the later helpers read, so
 * no other helper works before one of them. Cars, lots, cards and reservations are seeded by JSON
 * bodies built from strings and sent through Host.http or Host.api, and ids are pulled back out of
 * the responses with regexes. Each UI step ends by running the app for a while or by await, which
 * runs it until the current screen meets a predicate. The @After method resets the static payment
 * and geocoder flags, which outlive each test instance.
 */
package io.moj.mobile.android.motion.jobs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Point;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.host.Host;
import io.moj.mobile.android.motion.host.ShadowHostGeocoder;
import io.moj.mobile.android.motion.ui.FullScreenWebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Parking and payment methods jobs, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ParkingJobsTest {

    /**
     * Used by register, signIn and every Host.api call; only the email differs from test to test.
     */
    private static final String PASSWORD = "secret123";
    /**
     * Replaced by openParking or paymentMethods at the start of each test; run, runUntil, current
     * and outside are all read from it.
     */
    private Host host;
    private String email;
    /**
     * The place every test centres on; all car, lot, tap and drag offsets are degrees added to lat
     * and lng, so these must be set before car or lot is called.
     */
    private double lat;
    private double lng;
    /**
     * Id of the seeded Bay Lot (4 per hour), later passed to reserve as a lot id.
     */
    private String bay;
    /**
     * Id of the seeded King Garage (3 per hour).
     */
    private String king;

    /**
     * Runs after every test, even a failed one; the null check skips the payment reset when there
     * is no server at all.
     */
    @After
    public void unpaid() {
        if (Host.server != null) {
            Host.server.setPaymentPaid(false);
        }
        ShadowHostGeocoder.offline = false;
    }

    /** The map searches around the car; a lot's price shows on tap; search this area; a time range re-prices. */
    @Test
    public void findParkingOnTheMap() throws Exception {
        // Bay Lot is seeded at +0.002/+0.002 for 4 per hour and King Garage at -0.003/-0.004 for 3
        // per hour, relative to this place.
        Activity map = openParking("r1", "14165552101", 45.50, -73.57);
        // Far Lot lies 0.09 degrees north and is posted after the map has loaded; the test reaches
        // it by dragging there and searching this area.
        Host.http("POST", "/host/parking/lots", lot("Far Lot", "9 North Rd", 0.09, 0, 2, "\"Amenities\":[\"24/7Parking\"],"));
        tapLot(map, 0.002, 0.002);
        // Prices match a two-hour span: Bay Lot at 4 per hour shows CA$8.00, King Garage at 3
        // gives CA$6.00, and Far Lot at 2 gives CA$4.00 below.
        shows(map, "Bay Lot - 24/7 parking, Attended parking", "1 Bay St", "CA$8.00");
        tapLot(map, -0.003, -0.004);
        shows(map, "King Garage", "CA$6.00");

        // Moving the map centre away from the searched spot is what brings up the search-this-area
        // button checked next.
        drag(map, 0.09, 0);
        View searchArea = map.findViewById(R.id.btn_search_area);
        assertTrue(searchArea.isShown() && searchArea.isEnabled());
        searchArea.performClick();
        // The hidden spinner is the sign that the new search has finished.
        await(a -> !a.findViewById(R.id.img_spinner).isShown());
        tapLot(map, 0.09, 0);
        shows(map, "Far Lot - 24/7 parking", "CA$4.00");

        // Tomorrow keeps the chosen hours in the future.
        DateTime day = new DateTime().plusDays(1);
        map.findViewById(R.id.container_time_picker).performClick();
        // 10 to 13 is three hours, so Far Lot at 2 per hour is re-priced from CA$4.00 to CA$6.00.
        pickRange(day, 10, day, 13);
        await(a -> texts(a).contains("CA$6.00"));
        assertTrue(texts(map).contains("Far Lot - 24/7 parking"));
    }

    /** Zoomed out too far the search is refused; an area without lots says so. */
    @Test
    public void searchThisAreaNeedsZoomAndReportsNoParking() throws Exception {
        Activity map = openParking("r1b", "14165552102", 45.00, -74.50);
        // Fingers go from 240 px apart to 15 px apart, a pinch that zooms far out; the button is
        // then shown but disabled, with the zoom hint.
        pinch(map, 120, 7.5f);
        View searchArea = map.findViewById(R.id.btn_search_area);
        assertTrue(searchArea.isShown());
        assertFalse(searchArea.isEnabled());
        shows(map, "Zoom in to search this area.");

        // Spreading from 20 px to 240 px zooms back in; the spot 0.05 degrees away has no seeded
        // lot, so the search reports none.
        pinch(map, 10, 120);
        drag(map, 0.05, 0.05);
        assertTrue(searchArea.isEnabled());
        searchArea.performClick();
        await(a -> texts(a).contains("No parking found here."));
    }

    /** The car's location, an address found by autocomplete, then the same address from history. */
    @Test
    public void pickSearchLocation() throws Exception {
        Activity map = openParking("r2", "14165552103", 46.80, -71.20);
        // Two geocoder places: one at the cars' location, one 0.05 degrees north-east where
        // Station Lot (5 per hour, so CA$10.00 for two hours) stands.
        ShadowHostGeocoder.place("Van corner", "10 Main St", "Old Town", lat, lng);
        ShadowHostGeocoder.place("Union Station", "65 Front St", "Harbour City", lat + 0.05, lng + 0.05);
        Host.http("POST", "/host/parking/lots", lot("Station Lot", "3 Front St", 0.051, 0.05, 5, ""));
        TextView label = map.findViewById(R.id.txt_location_picker);

        map.findViewById(R.id.container_location_picker).performClick();
        Dialog picker = dialog();
        // The picker offers the car's location and no entry for the device's own location.
        assertTrue(Host.texts(picker).contains("Car location"));
        assertFalse(Host.texts(picker).contains("My location"));
        click(picker.getWindow().getDecorView(), "Car location");
        // The label turns into the address the geocoder returns for the car's coordinates.
        await(a -> label.getText().toString().contains("10 Main St"));

        map.findViewById(R.id.container_location_picker).performClick();
        AutoCompleteTextView box = dialog().findViewById(R.id.edit_search_box);
        box.setText("union");
        // Only the Union Station place matches the typed text, so exactly one suggestion is
        // expected.
        await(a -> box.getAdapter().getCount() == 1);
        // Picks the single suggestion by calling the item listener directly at position 0.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        await(a -> "65 Front St, Harbour City".equals(label.getText().toString()));
        await(a -> !a.findViewById(R.id.img_spinner).isShown());
        tapLot(map, 0.051, 0.05);
        shows(map, "Station Lot", "CA$10.00");

        drag(map, 0, 0); // back at the car: the past search brings the map to the station again
        map.findViewById(R.id.container_location_picker).performClick();
        picker = dialog();
        assertTrue(Host.texts(picker).contains("65 Front St"));
        // With the geocoder offline the new query fails, while the earlier search stays listed in
        // the same dialog.
        ShadowHostGeocoder.offline = true;
        ((TextView) picker.findViewById(R.id.edit_search_box)).setText("market");
        // An effectively final copy for the lambda, since picker is assigned more than once.
        Dialog offline = picker;
        await(a -> Host.texts(offline).contains("Could not load locations."));
        ShadowHostGeocoder.offline = false;
        click(picker.getWindow().getDecorView(), "65 Front St");
        GoogleMap camera = map(map);
        // Picking the history entry must move the camera to the station, within 1e-4 degrees of
        // latitude.
        await(a -> Math.abs(camera.getCameraPosition().target.latitude - (lat + 0.05)) < 1e-4);
        assertEquals("65 Front St, Harbour City", label.getText().toString());
    }

    /** The lot's details from the map's bottom sheet, and on to reserving it. */
    @Test
    public void lotDetails() throws Exception {
        // Taps Bay Lot, then opens its details from the summary in the bottom sheet.
        Activity map = openParking("r3", "14165552104", 44.20, -76.50);
        tapLot(map, 0.002, 0.002);
        map.findViewById(R.id.container_summary).performClick();
        // The details screen is recognised by its about-parking view.
        Activity details = await(a -> a.findViewById(R.id.txt_about_parking) != null);
        shows(details, "1 Bay St", "Enter from Bay St.", "24/7 parking", "Attended parking", "Reserve for CA$8.00");
        // Reserving leads to the car list, which shows both seeded cars.
        click(details, "Reserve for CA$8.00");
        await(a -> texts(a).contains("Coupe") && texts(a).contains("Van"));
    }

    /** A car without a licence plate asks for one (not blank), which is saved to the car. */
    @Test
    public void chooseCarAndLicencePlate() throws Exception {
        // The Coupe was registered without a plate, so choosing it opens the plate dialog.
        Activity cars = reserveFromMap(openParking("r4", "14165552105", 43.20, -79.90));
        click(cars, "Coupe");
        Dialog plate = dialog();
        // Two spaces only: a blank entry must be refused the same way as an empty one.
        Host.type(plate.findViewById(R.id.edit), "  ");
        ((AlertDialog) plate).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the validation message appear while the dialog stays open.
        host.run(300);
        assertTrue(Host.texts(plate).contains("The license plate cannot be empty."));
        Host.type(plate.findViewById(R.id.edit), "BIKE 42");
        ((AlertDialog) plate).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Activity confirm = await(a -> texts(a).contains("Confirm reservation"));
        shows(confirm, "Bay Lot", "CA$8.00");
        // The entered plate is written to the car on the server, not only used for this
        // reservation.
        assertTrue(Host.api(email, PASSWORD, "GET", "vehicles", null).contains("\"LicensePlate\":\"BIKE 42\""));
    }

    /** No card yet (confirm disabled), a card added, the unpaid payment declined, then paid and booked. */
    @Test
    public void confirmAndPayReservation() throws Exception {
        // The Van already has plate CAFE 123, so no plate dialog; with no card yet the confirm
        // button is disabled.
        Activity cars = reserveFromMap(openParking("r5", "14165552106", 42.30, -83.00));
        click(cars, "Van");
        Activity confirm = await(a -> texts(a).contains("Add payment method"));
        assertFalse(confirm.findViewById(R.id.btn_next).isEnabled());
        click(confirm, "Add payment method");
        addCard("4111111111111111");
        confirm = await(a -> texts(a).contains("**** 1111") && a.findViewById(R.id.btn_next).isEnabled());

        confirm.findViewById(R.id.btn_next).performClick();
        // The payment flag is false at this point, so the charge fails with a server error and no
        // reservation is stored.
        await(a -> texts(a).contains("Server error. Please try again later."));
        assertTrue(Host.api(email, PASSWORD, "GET", "parking/reservations/upcoming", null).contains("\"Data\":[]"));

        // Once payment succeeds, the same confirm button books the reservation and opens its pass.
        Host.server.setPaymentPaid(true);
        confirm.findViewById(R.id.btn_next).performClick();
        Activity pass = await(a -> a.findViewById(R.id.txt_confirmation_code_only) != null
                && a.findViewById(R.id.txt_confirmation_code_only).isShown());
        String booked = Host.api(email, PASSWORD, "GET", "parking/reservations/upcoming", null);
        String code = ((TextView) pass.findViewById(R.id.txt_confirmation_code_only)).getText().toString();
        // The code on the pass must be the server's Confirmation, booked with the Van's plate at
        // Bay Lot.
        assertTrue(booked, booked.contains("\"Confirmation\":\"" + code + "\"") && booked.contains("\"LicensePlate\":\"CAFE 123\"")
                && booked.contains("\"Name\":\"Bay Lot\""));
        shows(pass, "Bay Lot", "1 Bay St", "CA$8.00");
    }

    /** Upcoming and past reservations from the map's history button; one opens its pass. */
    @Test
    public void reservationsUpcomingAndPast() throws Exception {
        Activity map = openParking("r6", "14165552107", 41.50, -81.70);
        // Added through the API, so the user already has a card when the screens open.
        String card = card("4111111111111111");
        // Tomorrow at exactly 10:00, so the upcoming reservation lasts two whole hours.
        DateTime tomorrow = new DateTime().plusDays(1).withTime(10, 0, 0, 0);
        String upcoming = reserve(bay, card, tomorrow, tomorrow.plusHours(2));
        // Starts three days before tomorrow at 10:00 and lasts 27 hours, so it ended yesterday at
        // 13:00 and is listed as past with a length of "1 day 3 hours".
        reserve(addLot(lot("Old Lot", "5 Old Rd", 0.001, 0, 3, "")), card, tomorrow.minusDays(3), tomorrow.minusDays(3).plusHours(27));
        map.findViewById(R.id.btn_history).performClick();
        Activity history = await(a -> texts(a).contains("Old Lot") && texts(a).contains("Bay Lot"));
        List<String> shown = texts(history);
        // Index order checks the layout: Upcoming header, Bay Lot, Past header, Old Lot.
        assertTrue(shown.toString(), shown.indexOf("Upcoming (1)") < shown.indexOf("Bay Lot")
                && shown.indexOf("Bay Lot") < shown.indexOf("Past (1)") && shown.indexOf("Past (1)") < shown.indexOf("Old Lot")
                && shown.contains("1 day 3 hours"));
        click(history, "Bay Lot");
        Activity pass = await(a -> a.findViewById(R.id.txt_confirmation_code_only) != null && a.findViewById(R.id.txt_confirmation_code_only).isShown());
        // Opening the upcoming entry shows the Confirmation code that the API returned on booking.
        assertTrue(upcoming.contains("\"Confirmation\":\"" + ((TextView) pass.findViewById(R.id.txt_confirmation_code_only)).getText() + "\""));
        shows(pass, "Bay Lot", "2 hours");
    }

    /** Open the gate, navigate (no location fix here), view the pass page, cancel the reservation. */
    @Test
    public void parkingPassActions() throws Exception {
        Activity map = openParking("r7", "14165552108", 40.40, -80.00);
        String card = card("4111111111111111");
        DateTime tomorrow = new DateTime().plusDays(1).withTime(9, 0, 0, 0);
        // A GateCode makes the pass offer the open-gate button; this reservation is listed first
        // because it starts earlier.
        reserve(addLot(lot("Gate Lot", "7 Gate Rd", 0.001, 0, 3, "\"GateCode\":\"G-17\",")), card, tomorrow, tomorrow.plusHours(2));
        // A lot with a ParkingPass URL, whose pass code opens that page.
        String passLot = addLot(lot("Pass Lot", "8 Pass Rd", -0.001, 0, 3, "\"ParkingPass\":\"https://pass.example/p/8\","));
        // The reservation's own id, read from the first "Id" field of the booking response.
        String id = id(reserve(passLot, card, tomorrow.plusHours(3), tomorrow.plusHours(5)));
        map.findViewById(R.id.btn_history).performClick();
        click(await(a -> texts(a).contains("Gate Lot")), "Gate Lot");
        Activity gate = await(a -> a.findViewById(R.id.btn_open_gate) != null && a.findViewById(R.id.btn_open_gate).isShown());
        gate.findViewById(R.id.btn_open_gate).performClick();
        // Pressing open gate shows a dialog titled "Gate opened", answered next.
        await(a -> Host.texts(ShadowDialog.getLatestDialog()).contains("Gate opened"));
        answer("The gate is open. You can drive in.");
        gate.findViewById(R.id.start_navigation).performClick();
        // With no location fix the app asks to turn location on; accepting it starts the location
        // settings screen, which the host records in outside.
        answer("Turn on location to get directions to your parking.");
        await(a -> !host.outside.isEmpty());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.outside.get(0).getAction());

        gate.onBackPressed();
        // Back from the gate pass returns to a different screen, the history list, where Pass Lot
        // is opened.
        click(await(a -> texts(a).contains("Pass Lot") && !(a == gate)), "Pass Lot");
        Activity pass = await(a -> a.findViewById(R.id.txt_confirmation_code_only) != null && a.findViewById(R.id.txt_confirmation_code_only).isShown());
        pass.findViewById(R.id.txt_confirmation_code_only).performClick();
        // Tapping the confirmation code opens a full-screen web view loading the lot's pass URL.
        Activity page = await(a -> a instanceof FullScreenWebViewActivity);
        WebView web = (WebView) find(page.getWindow().getDecorView(), WebView.class);
        assertEquals("https://pass.example/p/8", Shadows.shadowOf(web).getLastLoadedUrl());
        page.onBackPressed();

        // Back on the same pass screen, Cancel asks for confirmation and then reports the
        // cancellation before the pass closes.
        click(await(a -> a == pass), "Cancel");
        answer("Do you want to cancel this reservation?");
        await(a -> Host.texts(ShadowDialog.getLatestDialog()).contains("Reservation cancelled"));
        answer("Your reservation was cancelled.");
        await(a -> a != pass);
        // The server marks the reservation with a CancellationReason rather than deleting it.
        assertTrue(Host.api(email, PASSWORD, "GET", "parking/reservations/" + id, null).contains("\"CancellationReason\""));
    }

    /** A reservation in progress extended at its lot; an upcoming one moved to another lot at later times when its lot is full then. */
    @Test
    public void changeOrExtendReservation() throws Exception {
        Activity map = openParking("r8", "14165552109", 39.90, -75.20);
        String card = card("4111111111111111");
        DateTime now = new DateTime();
        // A reservation already in progress: it began 30 minutes ago and ends in 90 minutes at Bay
        // Lot.
        String running = id(reserve(bay, card, now.minusMinutes(30), now.plusMinutes(90)));
        DateTime tomorrow = now.plusDays(1).withTime(10, 0, 0, 0);
        // Small Lot has a single space, and this reservation for tomorrow 10:00 to 12:00 holds it.
        String small = id(reserve(addLot(lot("Small Lot", "4 Small St", 0.001, 0.001, 2, "\"Spaces\":1,")), card, tomorrow, tomorrow.plusHours(2)));
        // Payments made through the screens from here on succeed; the @After method resets this.
        Host.server.setPaymentPaid(true);
        map.findViewById(R.id.btn_history).performClick();
        click(await(a -> texts(a).contains("Bay Lot")), "Bay Lot");
        click(await(a -> texts(a).contains("Extend")), "Extend");
        // The time picker sets only the hour, so a current time of 14:37 gives an end of 18:37
        // that is picked as 18:00; the check below drops the minutes the same way.
        DateTime end = now.plusHours(4);
        pickDate(end);
        pickTime(end.getHourOfDay());
        Activity pay = await(a -> texts(a).contains("Extending your reservation costs an additional fee.")
                && a.findViewById(R.id.btn_next).isEnabled());
        pay.findViewById(R.id.btn_next).performClick();
        await(a -> a != pay && a.findViewById(R.id.txt_confirmation_code_only) != null);
        String extended = Host.api(email, PASSWORD, "GET", "parking/reservations/" + running, null);
        // The start stays as booked; iso cuts both timestamps to the minute before matching.
        assertTrue(extended, extended.contains("\"ExpectedStartTimestamp\":\"" + iso(now.minusMinutes(30)))
                && extended.contains("\"ExpectedEndTimestamp\":\"" + iso(end.withMinuteOfHour(0))));

        // Goes back from the extended pass to the reservation list.
        host.current().onBackPressed();
        click(await(a -> texts(a).contains("Small Lot")), "Small Lot");
        click(await(a -> texts(a).contains("Change")), "Change");
        // Moving to 11:00–13:00 tomorrow is not taken at Small Lot, so the app offers other lots;
        // King Garage at 3 per hour for two hours costs CA$6.00.
        pickRange(tomorrow, 11, tomorrow, 13);
        click(await(a -> texts(a).contains("Select new location") && texts(a).contains("King Garage")), "King Garage");
        Activity change = await(a -> texts(a).contains("The cost of your previous reservation will be refunded.")
                && texts(a).contains("**** 1111") && a.findViewById(R.id.btn_next).isEnabled());
        // Some time formats put a narrow no-break space before AM/PM; it is turned into a plain
        // space before matching.
        String confirm = texts(change).toString().replace('\u202f', ' ');
        assertTrue(confirm, confirm.contains("King Garage") && confirm.contains("11:00 AM") && confirm.contains("1:00 PM, 2 hours, CA$6.00"));
        change.findViewById(R.id.btn_next).performClick();
        await(a -> a != change && !texts(a).contains("Select new location"));
        // The change cancels the old reservation and books a new one at King Garage for 11 to 13
        // at 6.0.
        assertTrue(Host.api(email, PASSWORD, "GET", "parking/reservations/" + small, null).contains("\"CancellationReason\""));
        String moved = Host.api(email, PASSWORD, "GET", "parking/reservations/upcoming", null);
        assertTrue(moved, moved.contains("\"ParkingLocationId\":\"" + king) && moved.contains(iso(tomorrow.withHourOfDay(11)))
                && moved.contains(iso(tomorrow.withHourOfDay(13))) && moved.contains("\"Amount\":6.0"));
    }

    /** An extension into a time the lot is full is refused; a change to the same times changes nothing. */
    @Test
    public void changeOrExtendRefusals() throws Exception {
        Activity map = openParking("r8b", "14165552110", 38.90, -77.00);
        String card = card("4111111111111111");
        DateTime now = new DateTime();
        // One space, filled by two back-to-back reservations: now−30 min to now+90 min and now+90
        // min to now+5 h.
        String small = addLot(lot("Small Lot", "4 Small St", 0.001, 0.001, 2, "\"Spaces\":1,"));
        reserve(small, card, now.minusMinutes(30), now.plusMinutes(90));
        reserve(small, card, now.plusMinutes(90), now.plusHours(5));
        DateTime tomorrow = now.plusDays(1).withTime(10, 0, 0, 0);
        reserve(king, card, tomorrow, tomorrow.plusHours(2));
        map.findViewById(R.id.btn_history).performClick();
        click(await(a -> texts(a).contains("Small Lot")), "Small Lot");
        click(await(a -> texts(a).contains("Extend")), "Extend");
        // Extending the first to now+4 h would overlap the second on the only space, so the app
        // refuses.
        pickDate(now.plusHours(4));
        pickTime(now.plusHours(4).getHourOfDay());
        await(a -> Host.texts(ShadowDialog.getLatestDialog()).contains("Extension not available"));
        answer("This reservation cannot be extended or changed.");

        host.current().onBackPressed();
        click(await(a -> texts(a).contains("King Garage")), "King Garage");
        click(await(a -> texts(a).contains("Change")), "Change");
        // The same 10 to 12 already booked at King Garage, so the change is refused as unchanged.
        pickRange(tomorrow, 10, tomorrow, 12);
        await(a -> Host.texts(ShadowDialog.getLatestDialog()).contains("The start and end times are the same as before."));
    }

    /** On confirming a reservation the default card is chosen; the list (select mode) picks another. */
    @Test
    public void listAndSelectPaymentMethod() throws Exception {
        Activity map = openParking("y1", "14165552111", 37.80, -122.40);
        // The first card added is the default, shown on the confirm screen; the second ends in
        // 4444.
        card("4111111111111111");
        card("5555555555554444");
        Activity cars = reserveFromMap(map);
        click(cars, "Van");
        Activity confirm = await(a -> texts(a).contains("**** 1111"));
        confirm.findViewById(R.id.confirm_reservation_payment_view).performClick();
        Activity list = await(a -> texts(a).contains("**** 4444") && texts(a).contains("**** 1111"));
        // The masked number's parent is the card's row, which holds the default checkmark.
        View defaultRow = (View) find(list.getWindow().getDecorView(), "**** 1111").getParent();
        assertTrue(defaultRow.findViewById(R.id.default_checkmark).isShown());
        assertFalse(((View) find(list.getWindow().getDecorView(), "**** 4444").getParent()).findViewById(R.id.default_checkmark).isShown());
        click(list, "**** 4444");
        // Choosing a card in select mode returns to the same confirm screen with the chosen card
        // in place of the default.
        await(a -> a == confirm && texts(a).contains("**** 4444") && !texts(a).contains("**** 1111"));
    }

    /** The card form refuses missing details, shows the cloud's refusal, and saves on leaving with Save. */
    @Test
    public void addCreditCardWithChecks() throws Exception {
        // A user with no cards and no cars, at the payment methods list.
        Activity methods = paymentMethods("y2", "14165552112");
        click(methods, "Add payment method");
        // An empty number: the form refuses to save and asks for all details.
        Activity form = addCard("");
        answer("Please enter all card details.");

        // "4111" passes the form's own check, but the server refuses it and its refusal is shown.
        fillCard(form, "4111");
        answer("Your card could not be saved. Check the details and try again.");
        Host.type(form.findViewById(R.id.cc_number), "4111111111111111");
        // Leaving with unsaved changes asks first; accepting the prompt saves the card and returns
        // to the list.
        form.onBackPressed();
        answer("Your card has not been saved. Save it before leaving?");
        await(a -> a == methods && texts(a).contains("**** 1111") && texts(a).contains("Card saved"));
        assertTrue(Host.api(email, PASSWORD, "GET", "billing/paymentmethods", null).contains("\"MaskedNumber\":\"**** 1111\""));
    }

    /** Remove mode; deleting with nothing checked says so; two checked cards are deleted on confirming. */
    @Test
    public void deletePaymentMethods() throws Exception {
        // Two cards seeded through the API before signing in.
        Activity methods = paymentMethods("y3", "14165552113", "4111111111111111", "5555555555554444");
        await(a -> texts(a).contains("**** 4444"));
        Toolbar toolbar = methods.findViewById(R.id.toolbar);
        // Selects the remove item straight from the toolbar's menu, which puts the list into
        // remove mode with a delete button.
        methods.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_remove_payment_method));
        await(a -> a.findViewById(R.id.btn_delete) != null && a.findViewById(R.id.btn_delete).isShown());
        methods.findViewById(R.id.btn_delete).performClick();
        // Deleting with nothing checked only shows a toast.
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());
        for (String number : new String[] {"**** 1111", "**** 4444"}) {
            ((View) find(methods.getWindow().getDecorView(), number).getParent()).findViewById(R.id.selection_checkbox).performClick();
        }
        shows(methods, "2 selected");
        methods.findViewById(R.id.btn_delete).performClick();
        answer("The selected payment methods will be deleted.");
        await(a -> texts(a).contains("2 payment methods removed"));
        // Both cards are gone on the server once the removal is confirmed.
        assertTrue(Host.api(email, PASSWORD, "GET", "billing/paymentmethods", null).contains("\"Data\":[]"));
    }

    // --- the user's path

    /** Registers the user with two cars at the place (the Van with a plate), signs in, picks the Van, opens Parking. */
    private Activity openParking(String tag, String phone, double lat, double lng) throws Exception {
        // Must come first: car and lot below read lat and lng.
        this.lat = lat;
        this.lng = lng;
        email = "park." + tag + "@example.com";
        host = new Host();
        Host.register(email, PASSWORD, phone);
        // IMEIs are a fixed prefix plus the phone's digits from index 7, so "14165552101" gives
        // "352000000002101"; distinct phones keep devices apart between tests. The Van stands at
        // the place, the Coupe 0.01 degrees north.
        car("35200000000" + phone.substring(7), "Van", "\"LicensePlate\":\"CAFE 123\",", 0);
        car("35210000000" + phone.substring(7), "Coupe", "", 0.01);
        // Bay Lot at 4 per hour with two amenities and entry details; King Garage at 3 per hour
        // with none.
        bay = addLot(lot("Bay Lot", "1 Bay St", 0.002, 0.002, 4,
                "\"Amenities\":[\"24/7Parking\",\"AttendedParking\"],\"Details\":\"Enter from Bay St.\","));
        king = addLot(lot("King Garage", "2 King St", -0.003, -0.004, 3, ""));
        Activity home = host.signIn(phone, PASSWORD);
        // Picks the Van on the home screen, then waits for the Parking entry to appear.
        click(home, "Van");
        home = await(a -> find(a.getWindow().getDecorView(), "Parking") != null);
        click(home, "Parking");
        await(a -> a.getClass().getSimpleName().equals("ParkingActivity"));
        // Gives the map time to load and search before waiting for the spinner to hide.
        host.run(1500);
        return await(a -> !a.findViewById(R.id.img_spinner).isShown());
    }

    /**
     * Posts a device owned by the user, then updates the vehicle whose id is read from that
     * response. The plate argument must be empty or end with a comma to keep the JSON valid.
     */
    private void car(String imei, String name, String plate, double north) throws Exception {
        String mojio = Host.http("POST", "/host/mojios?owner=" + email, "{\"IMEI\":\"" + imei + "\"}");
        // The greedy regex takes the last VehicleId in the response; the car is placed north
        // degrees above the place with a locked status.
        Host.http("PUT", "/host/vehicles/" + mojio.replaceAll(".*\"VehicleId\":\"([^\"]+)\".*", "$1"), "{\"Name\":\"" + name
                + "\"," + plate + "\"Location\":{\"Lat\":" + (lat + north) + ",\"Lng\":" + lng + ",\"Status\":[\"LOCKED\"]}}");
    }

    /** A lot north/east (degrees) of the place, priced per hour in CAD. */
    private String lot(String name, String address, double north, double east, int perHour, String more) {
        // Like the plate in car, more must be empty or end with a comma; a lot at north 0.002 from
        // lat 45.50 gets Latitude 45.502, up to double rounding.
        return "{\"Name\":\"" + name + "\",\"Address\":\"" + address + "\"," + more + "\"Geolocation\":{\"Latitude\":"
                + (lat + north) + ",\"Longitude\":" + (lng + east) + "},\"PricePerHour\":" + perHour + ",\"Currency\":\"CAD\"}";
    }

    private static String id(String json) {
        // The lazy match takes the first "Id" field; the quote required before Id keeps fields
        // such as VehicleId or ParkingLocationId from matching.
        return json.replaceFirst(".*?\"Id\":\"([^\"]+)\".*", "$1");
    }

    /** The cloud's form of a time, to the minute. */
    private static String iso(DateTime time) {
        // An Instant prints in UTC as yyyy-MM-ddTHH:mm:ss.SSSZ; the first 16 characters keep
        // yyyy-MM-ddTHH:mm, so seconds and milliseconds never break a match.
        return time.toInstant().toString().substring(0, 16);
    }

    /** Puts a lot into the cloud; returns its id. */
    private static String addLot(String json) throws Exception {
        // Same first-"Id" regex as id.
        return Host.http("POST", "/host/parking/lots", json).replaceFirst(".*?\"Id\":\"([^\"]+)\".*", "$1");
    }

    /** A card the user added earlier (through the cloud's API); returns its payment method id. */
    private String card(String number) throws Exception {
        // Fixed expiry, CVV, country and postal code; only the number varies.
        return Host.api(email, PASSWORD, "POST", "billing/creditcard", "{\"CardNumber\":\"" + number
                + "\",\"ExpirationMonth\":\"5\",\"ExpirationYear\":\"2030\",\"Cvv\":\"123\",\"CountryCode\":\"CA\",\"PostalCode\":\"H2X\"}")
                .replaceFirst(".*?\"Id\":\"([^\"]+)\".*", "$1");
    }

    /** A reservation the user booked earlier (through the cloud's API, the payment taken); returns it. */
    private String reserve(String lotId, String card, DateTime start, DateTime end) throws Exception {
        // Payment succeeds only for this call; the finally block turns it off again even if the
        // call throws, so screen payments still fail unless a test turns it on.
        Host.server.setPaymentPaid(true);
        try {
            // Start and end are sent as UTC instants; the plate is the Van's.
            return Host.api(email, PASSWORD, "POST", "parking/reservations", "{\"ParkingLocationId\":\"" + lotId
                    + "\",\"ExpectedStartTimestamp\":\"" + start.toInstant() + "\",\"ExpectedEndTimestamp\":\"" + end.toInstant()
                    + "\",\"PaymentMethodId\":\"" + card + "\",\"LicensePlate\":\"CAFE 123\",\"LicensePlateCountryCode\":\"CA\"}");
        } finally {
            Host.server.setPaymentPaid(false);
        }
    }

    /** Registers the user with the cards (no cars), signs in, opens Settings, Account, Payment methods from the drawer. */
    private Activity paymentMethods(String tag, String phone, String... cards) throws Exception {
        // Sets no lat or lng, so the map helpers are not meant for these screens.
        email = "park." + tag + "@example.com";
        host = new Host();
        Host.register(email, PASSWORD, phone);
        for (String number : cards) {
            card(number);
        }
        Activity home = host.signIn(phone, PASSWORD);
        // Opens the account screen from home, then its payment entry.
        home.findViewById(R.id.container_account).performClick();
        Activity account = await(a -> a.findViewById(R.id.container_payment) != null);
        account.findViewById(R.id.container_payment).performClick();
        return await(a -> texts(a).contains("Add payment method"));
    }

    /** Reads the dialog that shows next and presses its positive button. */
    private void answer(String message) throws Exception {
        // The assertion message lists the dialog's texts when the expected one is missing.
        Dialog dialog = dialog();
        assertTrue(Host.texts(dialog).toString(), Host.texts(dialog).contains(message));
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog close and whatever follows it start.
        host.run(300);
    }

    /** From the map: taps the Bay lot and its reserve button; returns the car list. */
    private Activity reserveFromMap(Activity map) throws Exception {
        // Bay Lot's offset from openParking.
        tapLot(map, 0.002, 0.002);
        map.findViewById(R.id.btn_make_reservation).performClick();
        return await(a -> texts(a).contains("Coupe") && texts(a).contains("Van"));
    }

    /** On the add-payment screen: chooses a credit card and fills in the form. */
    private Activity addCard(String number) throws Exception {
        // Chooses the credit card option, then waits for a form with both a number field and a
        // save button.
        await(a -> a.findViewById(R.id.debit_or_credit_card_layout) != null).findViewById(R.id.debit_or_credit_card_layout).performClick();
        Activity form = await(a -> a.findViewById(R.id.cc_number) != null && a.findViewById(R.id.btn_save) != null);
        fillCard(form, number);
        return form;
    }

    /** The card form: the number, expiry 05/30, CVV and ZIP, saved. */
    private void fillCard(Activity form, String number) throws Exception {
        Host.type(form.findViewById(R.id.cc_number), number);
        form.findViewById(R.id.view_expiration_interceptor).performClick();
        // The expiry is set through a date picker; the day is passed but the test names only month
        // and year.
        pickDate(new DateTime(2030, 5, 1, 0, 0));
        Host.type(form.findViewById(R.id.cc_cvv), "123");
        Host.type(form.findViewById(R.id.cc_zip_code), "90210");
        form.findViewById(R.id.btn_save).performClick();
    }

    /** The dialog that shows next. */
    private Dialog dialog() throws InterruptedException {
        // Returns the latest dialog shown so far, which may be an older one if nothing new
        // appeared within 300 ms.
        host.run(300);
        return ShadowDialog.getLatestDialog();
    }

    /** Pinches the map from the fingers' spread to another, as zooming out or in does. */
    private void pinch(Activity activity, float from, float to) throws Exception {
        // Sequence: first finger down, second finger down, both move to the new spread, second
        // lifts, first lifts.
        View touch = mapTouch(activity);
        touch.dispatchTouchEvent(fingers(touch, MotionEvent.ACTION_DOWN, 1, from));
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action, marking
        // the second finger.
        touch.dispatchTouchEvent(fingers(touch, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from));
        touch.dispatchTouchEvent(fingers(touch, MotionEvent.ACTION_MOVE, 2, to));
        touch.dispatchTouchEvent(fingers(touch, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
        touch.dispatchTouchEvent(fingers(touch, MotionEvent.ACTION_UP, 1, to));
        host.run(500);
    }

    /**
     * Builds a multi-touch event at the view's vertical centre with pointer 0 left of centre by
     * spread and pointer 1 right by spread, so a 480 px wide view with spread 120 puts them at x
     * 120 and 360. With count 1 only the left pointer exists.
     */
    private static MotionEvent fingers(View view, int action, int count, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -spread : spread);
            coords[i].y = view.getHeight() / 2f;
        }
        // Down and event times 0, no meta or button state, precision 1, and device, edge flags,
        // source and flags all 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The map arrives in a callback, so one run of 200 ms is given for it; the result stays null
     * if the callback has not run by then. The one-element array lets the lambda store into it.
     */
    private GoogleMap map(Activity activity) throws InterruptedException {
        Fragment parking = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container_content);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) parking.getChildFragmentManager().findFragmentByTag("TAG_MAP_FRAGMENT")).getMapAsync(m -> map[0] = m);
        host.run(200);
        return map[0];
    }

    /** The map as the finger meets it: the app's touch layer around the map view. */
    private View mapTouch(Activity activity) {
        Fragment parking = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container_content);
        // The map fragment is found by its tag inside the parking fragment; its view's parent is
        // the layer that receives touches.
        return (View) parking.getChildFragmentManager().findFragmentByTag("TAG_MAP_FRAGMENT").getView().getParent();
    }

    /** Taps the map where the lot north/east of the place is drawn. */
    private void tapLot(Activity activity, double north, double east) throws Exception {
        // The projection turns the lot's coordinates into the screen point where its marker is
        // drawn.
        Point p = map(activity).getProjection().toScreenLocation(new LatLng(lat + north, lng + east));
        View touch = mapTouch(activity);
        // A down and an up at the same point with no move counts as a tap.
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
        host.run(300);
    }

    /** Drags the map so that the point north/east of the place comes to its centre. */
    private void drag(Activity activity, double north, double east) throws Exception {
        // The finger moves from the centre to the centre mirrored through p, shifting the map by
        // centre − p, which brings p to the centre. With centre (240,400) and p (300,350) the
        // finger ends at (180,450), a shift of (−60,+50), so p lands on (240,400).
        Point p = map(activity).getProjection().toScreenLocation(new LatLng(lat + north, lng + east));
        View touch = mapTouch(activity);
        int x = touch.getWidth() / 2;
        int y = touch.getHeight() / 2;
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2 * x - p.x, 2 * y - p.y, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2 * x - p.x, 2 * y - p.y, 0));
        host.run(300);
    }

    /** Answers the chain of start date, start time, end date and end time pickers. */
    private void pickRange(DateTime startDay, int startHour, DateTime endDay, int endHour) throws Exception {
        // The pickers come as a chain; each pick waits for the next dialog.
        pickDate(startDay);
        pickTime(startHour);
        pickDate(endDay);
        pickTime(endHour);
    }

    private void pickDate(DateTime day) throws Exception {
        host.run(300);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Joda months run 1 to 12, the picker's from 0 to 11.
        dialog.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run(300);
    }

    private void pickTime(int hour) throws Exception {
        host.run(300);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always 0.
        dialog.updateTime(hour, 0);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run(300);
    }

    /** Runs the phone until the screen meets the condition (failing with what it shows if it never does). */
    private Activity await(java.util.function.Predicate<Activity> condition) throws InterruptedException {
        // Waits up to 20000 ms; the condition is tested again so that a timeout fails with the
        // screen's class and texts.
        Activity screen = host.runUntil(condition, 20000);
        assertTrue(screen.getClass().getSimpleName() + texts(screen), condition.test(screen));
        return screen;
    }

    /** Asserts that the screen shows all the texts. */
    private static void shows(Activity activity, String... expected) {
        // Each expected string must equal a whole shown text, not just part of one.
        assertTrue(texts(activity).toString(), texts(activity).containsAll(Arrays.asList(expected)));
    }

    private static List<String> texts(Activity activity) {
        return Host.texts(activity);
    }

    private static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /**
     * If the text is not found, find returns null and the loop fails with a NullPointerException.
     */
    private static void click(View root, String text) {
        View item = find(root, text);
        // Climbs to the nearest clickable ancestor, since the text view itself often does not take
        // clicks.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    /**
     * Depth-first, parent before children; the first match wins, and null is returned when nothing
     * matches.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // The whole text must match exactly, so "Bay Lot" does not find "Bay Lot - 24/7 parking".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
