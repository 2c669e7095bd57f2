package io.moj.mobile.android.motion.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.mockwebserver.MockResponse;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.host.Host;
import io.moj.mobile.android.motion.ui.car_status.CarStatusActivity;
import io.moj.mobile.android.motion.ui.car_status.detail.CarStatusDetailActivity;
import io.moj.mobile.android.motion.ui.car_status.help.BatteryTrendHelpFragment;
import io.moj.mobile.android.motion.ui.car_status.help.CarStatusHelpActivity;
import io.moj.mobile.android.motion.ui.car_status.help.CurrentBatteryHelpFragment;
import io.moj.mobile.android.motion.ui.car_status.help.IssuesHelpFragment;
import io.moj.mobile.android.motion.ui.car_status.help.NoticesHelpFragment;
import io.moj.mobile.android.motion.ui.notification.detail.NotificationDetailActivity;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;
import io.moj.mobile.android.motion.ui.trip.TripListActivity;
import io.moj.mobile.android.motion.ui.trip.TripListAllFragment;
import io.moj.mobile.android.motion.ui.trip.TripListBusinessFragment;
import io.moj.mobile.android.motion.ui.trip.TripListPersonalFragment;
import io.moj.mobile.android.motion.ui.trip.detail.TripDetailActivity;
import io.moj.mobile.android.motion.ui.widget.DashedProgressBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Trips and car status jobs, from the app's start with the stand-in cloud behind it. */
@RunWith(RobolectricTestRunner.class)
public class TripsCarStatusJobsTest {

    private static final String PW = "secret123";
    private static final String VIN = "1HGCM82633A004352";
    /** A route through three points, as the device's trip polyline. */
    private static final String ROUTE = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
    /** The car's state with its VIN, low fuel, battery, odometer and two trouble codes (DTCs). */
    private static final String STATE = ",'VIN':'" + VIN + "','FuelLevel':" + m("FuelLevelUnit", "PERCENTAGE", 12)
            + ",'Battery':" + m("VoltageUnit", "VOLTS", 12.4) + ",'Odometer':" + m("DistanceUnit", "KILOMETERS", 1500)
            + ",'VirtualOdometer':" + m("DistanceUnit", "KILOMETERS", 1500) + ",'DiagnosticCodes':["
            + "{'Code':'P0300','Description':'Random misfire detected','Instructions':'Have the ignition checked.','Severity':'HIGH','Timestamp':'2024-05-12T10:00:00.000Z'},"
            + "{'Code':'P0420','Description':'Catalyst efficiency below threshold','Severity':'MEDIUM','Timestamp':'2024-05-11T10:00:00.000Z'}]";
    /** What the cloud decoded from the VIN: one recall, two service bulletins and a warranty. */
    private static final String VIN_DETAILS = "{'VIN':'" + VIN + "','Make':'Honda','Model':'Accord','Year':2003,"
            + "'Engine':{'Name':'2.4L I4 DOHC','MaxHp':'160','FuelQuality':'Regular'},"
            + "'Recalls':[{'Title':'Airbag inflator','RecalledComponentId':'AIRBAG-1','DefectSummary':'The inflator may rupture.',"
            + "'ConsequenceSummary':'Metal fragments may strike occupants.','CorrectiveAction':'Dealers will replace the inflator.','ReportReceivedDate':'2024-01-15T00:00:00.000Z'}],"
            + "'ServiceBulletins':[{'ItemNumber':'1','BulletinNumber':'SB-101','Component':'Brakes','BulletinDate':'2024-02-01T00:00:00.000Z','Summary':'Brake pedal noise'},"
            + "{'ItemNumber':'2','BulletinNumber':'SB-102','Component':'Engine','BulletinDate':'2024-03-01T00:00:00.000Z','Summary':'Idle surge'}],"
            + "'Warranties':[{'Name':'Powertrain','Months':'60','Km':100000}]}";

    private Host host;
    private String email;
    private String phone;
    private String vehicleId;

    /** Trip history pages in more trips as the list scrolls; the personal and business tabs split them by tag. */
    @Test
    public void tripListsPageAllPersonalBusiness() throws Exception {
        car(1, "");
        for (int day = 1; day <= 12; day++) {
            trip(day, day == 3 ? "business" : null);
        }
        Activity home = signIn();
        home.findViewById(R.id.card_trip_history).performClick();
        Activity list = host.runUntil(a -> a instanceof TripListActivity && count(a, TripListAllFragment.class) > 1, 15000);
        RecyclerView all = tripList(list, TripListAllFragment.class);
        assertEquals(21, all.getAdapter().getItemCount()); // first page: 10 trips under their days, and the paging footer
        assertTrue(Host.texts(all).contains("12 King St W, Toronto"));
        host.runUntil(a -> { // scrolls to the end, which pages in the next trips
            all.scrollToPosition(all.getAdapter().getItemCount() - 1);
            return Host.texts(all).contains("1 King St W, Toronto");
        }, 15000);
        assertEquals(25, all.getAdapter().getItemCount());
        assertTrue(Host.texts(all).toString(), Host.texts(all).contains("1 King St W, Toronto")); // the oldest trip, from the second page

        ((TabLayout) list.findViewById(R.id.tab_layout)).getTabAt(1).select();
        host.runUntil(a -> count(a, TripListPersonalFragment.class) >= 19, 15000);
        host.runUntil(a -> { // scrolls to the end, which pages in the rest
            tripList(list, TripListPersonalFragment.class).scrollToPosition(count(list, TripListPersonalFragment.class) - 1);
            return count(a, TripListPersonalFragment.class) == 23;
        }, 15000);
        assertEquals(23, count(list, TripListPersonalFragment.class)); // 11 personal trips: all but the business one
        ((TabLayout) list.findViewById(R.id.tab_layout)).getTabAt(2).select();
        host.runUntil(a -> count(a, TripListBusinessFragment.class) == 3, 15000);
        RecyclerView business = tripList(list, TripListBusinessFragment.class);
        assertEquals(3, business.getAdapter().getItemCount());
        assertTrue(Host.texts(business).contains("3 King St W, Toronto"));
        assertEquals("Van (offline)", ((AppCompatActivity) host.recreate()).getSupportActionBar().getSubtitle()); // turned
    }

    /** While the cloud can't be reached, the personal tab shows the trips kept from home, not its empty state. */
    @Test
    public void personalTabShowsKeptTripsOffline() throws Exception {
        car(15, "");
        trip(12, null);
        Activity home = signIn();
        try (AutoCloseable offline = Host.offline()) {
            home.findViewById(R.id.card_trip_history).performClick();
            Activity list = host.runUntil(a -> a instanceof TripListActivity && count(a, TripListPersonalFragment.class) > 0, 15000);
            ((TabLayout) list.findViewById(R.id.tab_layout)).getTabAt(1).select();
            host.run(1000);
            assertTrue(Host.texts(tripList(list, TripListPersonalFragment.class)).contains("12 King St W, Toronto"));
            assertFalse(Host.texts(list).toString(), Host.texts(list).contains(list.getString(R.string.trip_history_personal_empty_title)));
        }
    }

    /** A trip's addresses, distance, duration, speeds, RPM, fuel efficiency in the user's units, and its route. */
    @Test
    public void tripDetailInChosenUnits() throws Exception {
        car(2, "");
        trip(12, null);
        Activity home = signIn();
        Preference.MEASUREMENT_UNIT.setValue(home, "IMPERIAL_US"); // the user's choice in the settings
        Host.tap(home, "12 King St W, Toronto"); // the last trip card
        Activity detail = host.runUntil(a -> a instanceof TripDetailActivity && Host.texts(a).contains("Miles"), 15000);
        List<String> texts = Host.texts(detail);
        for (String shown : new String[] {"12 King St W, Toronto", "12 Yonge St, Toronto", "13.7", "Miles", "30", "min",
                "56", "mph", "27", "3100", "29", "mpg"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown)); // 22 km, 90 and 44 km/h, 8 L/100 km converted
        }
        List<Polyline> lines = ReflectionHelpers.getField(map(detail), "polylines");
        assertEquals(PolyUtil.decode(ROUTE), lines.get(0).getPoints());
    }

    /** The trip card's menu marks a trip as business on the cloud, and unmarks it. */
    @Test
    public void tagTripBusinessAndBack() throws Exception {
        car(3, "");
        String tripId = trip(12, null);
        Host.tap(signIn(), "12 King St W, Toronto");
        Activity detail = host.runUntil(a -> a instanceof TripDetailActivity && a.findViewById(R.id.img_overflow).isShown(), 15000);
        detail.findViewById(R.id.img_overflow).performClick();
        Host.clickPopupItem("Mark as business");
        host.runUntil(a -> a.findViewById(R.id.txt_tag_business).isShown(), 10000);
        assertEquals("Trip marked as business", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.texts(detail).contains("Business"));
        String path = "vehicles/" + vehicleId + "/trips/" + tripId;
        assertTrue(Host.api(email, PW, "GET", path, null).contains("\"Tags\":[\"business\"]"));

        detail.findViewById(R.id.img_overflow).performClick();
        Host.clickPopupItem("Unmark as business");
        host.runUntil(a -> !a.findViewById(R.id.txt_tag_business).isShown(), 10000);
        assertEquals("Trip marked as personal", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.api(email, PW, "GET", path, null).contains("\"Tags\":[]"));
    }

    /** The car status cards: issues, battery, fuel gauge, recalls and bulletins, car info. */
    @Test
    public void carStatusOverview() throws Exception {
        car(4, STATE);
        put("/vindetails", VIN_DETAILS);
        Activity status = carStatus(signIn());
        List<String> texts = Host.texts(status);
        for (String shown : new String[] {"Issues", "2", "Battery life", "12.4", "Volts", "Fuel", "Notices", "1", "Recall",
                "Service bulletins", "Car info", "Honda Accord"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        DashedProgressBar gauge = status.findViewById(R.id.progress_fuel);
        assertEquals(1, gauge.getFilledDashCount()); // 12 %: the first of its 6 dashes
    }

    /** Without a VIN the notices card asks for it; a short one is refused by the cloud, a good one is saved. */
    @Test
    public void enterMissingVin() throws Exception {
        car(5, STATE.replace(",'VIN':'" + VIN + "'", ""));
        put("/vindetails", VIN_DETAILS);
        Activity status = carStatus(signIn());
        assertTrue(Host.texts(status).contains("-"));
        Host.tap(status, status.getResources().getQuantityString(R.plurals.recalls, 0));
        host.runUntil(a -> dialog(a) != null && dialog(a).getDialog() != null, 5000);
        EditTextDialogFragment dialog = dialog(status);
        assertTrue(Host.texts(dialog.getDialog()).contains("VIN missing"));
        Host.type(dialog.getDialog().findViewById(R.id.edit), "1hgcm8263");
        press(dialog);
        host.runUntil(a -> Host.texts(dialog.getDialog()).contains("A VIN must be 17 characters long."), 10000);
        assertTrue(Host.texts(dialog.getDialog()).contains("A VIN must be 17 characters long."));
        assertFalse(vehicle().contains("\"VIN\""));

        Host.type(dialog.getDialog().findViewById(R.id.edit), VIN.toLowerCase());
        press(dialog);
        host.runUntil(a -> Host.texts(a).contains("Recall"), 10000);
        assertNull(dialog.getDialog());
        assertTrue(vehicle().contains("\"VIN\":\"" + VIN + "\""));
        assertTrue(Host.texts(status).contains("Honda Accord"));
    }

    /** When a proxy on the way answers the VIN's save with its own error page, the dialog shows the unknown error. */
    @Test
    public void vinSaveAnsweredByErrorPage() throws Exception {
        car(13, STATE.replace(",'VIN':'" + VIN + "'", ""));
        Activity status = carStatus(signIn());
        Host.tap(status, status.getResources().getQuantityString(R.plurals.recalls, 0));
        assertTrue(saveBehindErrorPage(status, VIN).contains(status.getString(R.string.error_unknown)));
        assertFalse(vehicle().contains("\"VIN\""));
    }

    /** Fuel detail: fuel left and range from the statistics, efficiency and consumption charts from the aggregates. */
    @Test
    public void fuelDetailWithCharts() throws Exception {
        car(6, STATE);
        put("/statistics", "{'EstimatedFuelVolume':" + m("VolumeUnit", "LITERS", 6) + ",'CurrentRange':"
                + m("DistanceUnit", "KILOMETERS", 70) + ",'AverageFuelEfficiency':" + m("FuelEfficiencyUnit", "LP100KM", 8.5) + "}");
        put("/aggregates/FuelEfficiency", "[" + aggregate(1, 8.2, "LitersPer100Kilometers") + "," + aggregate(2, 9.1, "LitersPer100Kilometers") + "]");
        put("/aggregates/FuelConsumption", "[" + aggregate(1, 5.5, "Liters") + "," + aggregate(2, 6.5, "Liters") + "]");
        Activity status = carStatus(signIn());
        Host.tap(status, "Fuel");
        Activity fuel = host.runUntil(a -> a instanceof CarStatusDetailActivity
                && Host.texts(a).containsAll(Arrays.asList("L used", "Fuel remaining (L)")), 15000);
        List<String> texts = Host.texts(fuel);
        for (String shown : new String[] {"6", "Fuel remaining (L)", "70", "Current range (km)", "Fuel efficiency", "L/100 km", "12", "L used"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown)); // 5.5 + 6.5 L used this week
        }
        assertEquals(2, chartEntries(fuel, "LineChart")); // the two days' efficiency this week
        assertTrue(chartEntries(fuel, "BarChart") >= 2);
    }

    /** Battery detail: current voltage and the trend chart of the last 30 days. */
    @Test
    public void batteryDetail() throws Exception {
        car(7, STATE);
        put("/aggregates/Battery", "[" + aggregate(1, 12.5, "Volts") + "," + aggregate(3, 12.3, "Volts") + "]");
        Activity status = carStatus(signIn());
        Host.tap(status, "Battery life");
        Activity battery = host.runUntil(a -> a instanceof CarStatusDetailActivity && chartEntries(a, "LineChart") > 0, 15000);
        assertTrue(Host.texts(battery).containsAll(Arrays.asList("Current battery", "12.4", "Volts", "Battery voltage")));
        assertTrue(chartEntries(battery, "LineChart") >= 2);
    }

    /** The issues list; a code is ignored on the cloud and moves to the ignored section; a code opens its detail. */
    @Test
    public void issuesListAndIgnore() throws Exception {
        car(8, STATE);
        Activity status = carStatus(signIn());
        Host.tap(status, "Issues");
        Activity issues = host.runUntil(a -> a instanceof CarStatusDetailActivity && Host.texts(a).contains("Code P0420"), 15000);
        assertEquals("[Active]", "[" + Host.texts(issues).get(1) + "]");
        RecyclerView rows = find(issues.getWindow().getDecorView(), RecyclerView.class);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1); // the time of the car's last data, under the list
        host.run(300);
        assertTrue(Host.texts(issues).toString(), Host.texts(issues).stream().anyMatch(t -> t.startsWith("Data received")));
        rows.scrollToPosition(0);
        host.run(300);
        rows.getLayoutManager().findViewByPosition(1).findViewById(R.id.btn_overflow).performClick(); // P0300, the newest
        Host.clickPopupItem("Ignore");
        host.runUntil(a -> Host.texts(a).contains("Ignored"), 10000);
        List<String> texts = Host.texts(issues);
        assertTrue(texts.toString(), texts.indexOf("Code P0300") > texts.indexOf("Ignored") && texts.indexOf("Code P0420") < texts.indexOf("Ignored"));
        assertTrue(vehicle().contains("\"Code\":\"P0300\",\"Description\":\"Random misfire detected\",\"Instructions\":\"Have the ignition checked.\",\"Severity\":\"HIGH\",\"Timestamp\":\"2024-05-12T10:00:00.000Z\",\"Ignored\":true"));

        Host.tap(issues, "Code P0420");
        Activity detail = host.runUntil(a -> a instanceof NotificationDetailActivity, 10000);
        assertTrue(Host.texts(detail).containsAll(Arrays.asList("P0420", "Catalyst efficiency below threshold", "Find a mechanic")));
    }

    /** The single recall opens its detail (find a dealer goes to the maps app); two bulletins open their list. */
    @Test
    public void recallsAndServiceBulletins() throws Exception {
        car(9, STATE);
        put("/vindetails", VIN_DETAILS);
        Activity status = carStatus(signIn());
        Host.tap(status, "Recall");
        Activity recall = host.runUntil(a -> a instanceof NotificationDetailActivity && Host.texts(a).contains("Find a dealer"), 15000);
        assertTrue(Host.texts(recall).containsAll(Arrays.asList("Recall", "AIRBAG-1", "January 15, 2024",
                "The inflator may rupture.", "Metal fragments may strike occupants.", "Dealers will replace the inflator.")));
        Host.tap(recall, "Find a dealer");
        host.runUntil(a -> !host.outside.isEmpty(), 5000);
        assertTrue(host.outside.get(0).getData().toString().matches("geo:43\\.65\\d*,-79\\.3\\d*\\?q=Honda dealer")); // near the car
        recall.onBackPressed();
        status = host.runUntil(a -> a instanceof CarStatusActivity, 10000);

        Host.tap(status, "Service bulletins");
        Activity bulletins = host.runUntil(a -> a instanceof CarStatusDetailActivity && Host.texts(a).contains("Idle surge"), 15000);
        List<String> texts = Host.texts(bulletins);
        assertTrue(texts.toString(), texts.indexOf("Idle surge") < texts.indexOf("Brake pedal noise")); // newest first
        Host.tap(bulletins, "Brake pedal noise");
        Activity bulletin = host.runUntil(a -> a instanceof NotificationDetailActivity, 10000);
        assertTrue(Host.texts(bulletin).toString(), Host.texts(bulletin).containsAll(Arrays.asList("Brakes", "Brake pedal noise")));
    }

    /** Car info from the VIN; the odometer the user never set is asked for, a non-number refused, a number saved. */
    @Test
    public void carInfoAndOdometer() throws Exception {
        car(10, STATE);
        put("/vindetails", VIN_DETAILS);
        Activity info = carInfo(carStatus(signIn()));
        List<String> texts = Host.texts(info);
        for (String shown : new String[] {"VIN: " + VIN, "Honda", "Make", "Accord", "Model", "2003", "Year", "160", "Horsepower",
                "2.4L I4", "Engine", "Regular", "Fuel grade", "-", "Odometer"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        Host.tap(info, "-");
        host.runUntil(a -> dialog(a) != null && dialog(a).getDialog() != null, 5000);
        EditTextDialogFragment dialog = dialog(info);
        assertTrue(Host.texts(dialog.getDialog()).contains("Odometer missing"));
        Host.type(dialog.getDialog().findViewById(R.id.edit), "4x");
        press(dialog);
        assertTrue(Host.texts(dialog.getDialog()).contains("Please enter a number."));
        Host.type(dialog.getDialog().findViewById(R.id.edit), "42000");
        press(dialog);
        host.runUntil(a -> Host.texts(a).contains("42,000 km"), 10000);
        assertTrue(Host.texts(info).contains("42,000 km"));
        assertTrue(vehicle().contains("\"Odometer\":{\"DistanceUnit\":\"KILOMETERS\",\"Value\":42000.0}"));
    }

    /** When a proxy on the way answers the odometer's save with its own error page, the dialog shows the unknown error. */
    @Test
    public void odometerSaveAnsweredByErrorPage() throws Exception {
        car(14, STATE);
        put("/vindetails", VIN_DETAILS);
        Activity info = carInfo(carStatus(signIn()));
        Host.tap(info, "-");
        assertTrue(saveBehindErrorPage(info, "42000").contains(info.getString(R.string.error_unknown)));
        assertFalse(vehicle().contains("42000"));
    }

    /** From car info, the service schedule and the warranties. */
    @Test
    public void serviceScheduleAndWarranty() throws Exception {
        car(11, STATE);
        put("/vindetails", VIN_DETAILS);
        put("/serviceschedule", "{'VIN':'" + VIN + "','IsDefault':true,'Items':[{'ScheduleName':'Normal','ScheduleDescription':'Normal driving',"
                + "'MaintenanceName':'Replace engine oil','Intervals':[{'IntervalType':'Every','Value':8000,'Units':'km','InitialValue':0,"
                + "'OperatingParameter':'Mileage'}],'Events':[{'ComputerCode':'1','Event':'Oil change'}]}]}");
        Activity info = carInfo(carStatus(signIn()));
        host.runUntil(a -> Host.texts(a).contains("Service schedule"), 10000);
        Host.tap(info, "Service schedule");
        Activity schedule = host.runUntil(a -> a != info && a instanceof CarStatusDetailActivity, 10000);
        assertTrue(Host.texts(schedule).toString(), Host.texts(schedule).toString().contains("Oil change\n• Replace engine oil"));
        schedule.onBackPressed();
        host.runUntil(a -> a == info, 10000);
        Host.tap(info, "Warranty");
        Activity warranty = host.runUntil(a -> a != info && a instanceof CarStatusDetailActivity, 10000);
        assertTrue(Host.texts(warranty).toString(), Host.texts(warranty).toString().contains("Powertrain\n60 months or 100,000 km"));
    }

    /** The help icons of the issues and notices cards and of the battery detail open their help screens. */
    @Test
    public void helpScreens() throws Exception {
        car(12, STATE);
        put("/vindetails", VIN_DETAILS);
        Activity status = carStatus(signIn());
        help(status, "Issues", IssuesHelpFragment.class);
        help(status, "Notices", NoticesHelpFragment.class);
        Host.tap(status, "Battery life");
        Activity battery = host.runUntil(a -> a instanceof CarStatusDetailActivity && Host.texts(a).contains("Battery voltage"), 15000);
        help(battery, "Current battery", CurrentBatteryHelpFragment.class);
        help(battery, "Battery voltage", BatteryTrendHelpFragment.class);
    }

    // The user's data on the cloud, as the car's device and the cloud's decoder report it.

    /** A user (number n) with a claimed device whose car reported the state given (JSON members after the location). */
    private void car(int n, String state) throws Exception {
        host = new Host();
        email = "carstatus" + n + "@example.com";
        phone = "141655593" + String.format("%02d", n);
        Host.register(email, PW, phone);
        vehicleId = Host.http("POST", "/host/mojios?owner=" + email, j("{'IMEI':'3590000000093" + String.format("%02d", n) + "'}"))
                .replaceAll(".*\"VehicleId\":\"([^\"]+)\".*", "$1");
        put("", "{'Name':'Van','LastContactTime':'2024-05-12T11:00:00.000Z','Location':{'Lat':43.65,'Lng':-79.38,'Status':['LOCKED']}" + state + "}");
    }

    /** A 30-minute trip on the day of May 2024, with its addresses, stats and route; returns its id. */
    private String trip(int day, String tag) throws Exception {
        String d = String.format("2024-05-%02d", day);
        return Host.http("POST", "/host/vehicles/" + vehicleId + "/trips", j("{'StartTimestamp':'" + d + "T14:00:00.000Z','EndTimestamp':'" + d
                + "T14:30:00.000Z','Duration':1800000,'Tags':[" + (tag == null ? "" : "'" + tag + "'") + "],'Distance':"
                + m("DistanceUnit", "KILOMETERS", 10 + day) + ",'MaxSpeed':" + m("SpeedUnit", "KILOMETERS_PER_HOUR", 90)
                + ",'FuelEfficiency':" + m("FuelEfficiencyUnit", "LP100KM", 8) + ",'MaxRPM':{'Value':3100,'BaseValue':3100},"
                + "'StartLocation':{'Lat':43.65,'Lng':-79.38,'Address':{'FormattedAddress':'" + day + " King St W, Toronto'}},"
                + "'EndLocation':{'Lat':43.7,'Lng':-79.4,'Address':{'FormattedAddress':'" + day + " Yonge St, Toronto'}},'Polyline':'" + ROUTE + "'}"))
                .replaceAll(".*\"Id\":\"([^\"]+)\".*", "$1");
    }

    private void put(String path, String json) throws Exception {
        Host.http("PUT", "/host/vehicles/" + vehicleId + path, j(json));
    }

    /** The vehicle as the cloud holds it now. */
    private String vehicle() throws Exception {
        return Host.api(email, PW, "GET", "vehicles/" + vehicleId, null);
    }

    /** A day's aggregate (daysAgo before today) of a measure in its unit. */
    private static String aggregate(int daysAgo, double value, String units) {
        LocalDate d = LocalDate.now(ZoneOffset.UTC).minusDays(daysAgo);
        return "{'Date':'" + d + "T00:00:00.000Z','EndDate':'" + d.plusDays(1) + "T00:00:00.000Z','Units':'" + units
                + "','Count':3,'TripCount':2,'Average':" + value + ",'Min':" + value + ",'Max':" + value + ",'Total':" + value + "}";
    }

    /** A measurement as the device reports it, in its unit and the base unit. */
    private static String m(String unitField, String unit, double value) {
        return "{'Value':" + value + ",'BaseValue':" + value + ",'" + unitField + "':'" + unit + "','Base" + unitField + "':'" + unit + "'}";
    }

    private static String j(String json) {
        return json.replace('\'', '"');
    }

    // The user's steps.

    /** Signs in and waits for the home screen to show the car. */
    private Activity signIn() throws Exception {
        host.signIn(phone, PW);
        return host.runUntil(a -> a.findViewById(R.id.card_car_overview) != null && a.findViewById(R.id.card_car_overview).isShown(), 15000);
    }

    /** Home's car overview card opens the car status. */
    private Activity carStatus(Activity home) throws Exception {
        home.findViewById(R.id.card_car_overview).performClick();
        return host.runUntil(a -> a instanceof CarStatusActivity && Host.texts(a).contains("Fuel"), 15000);
    }

    private Activity carInfo(Activity status) throws Exception {
        Host.tap(status, "Car info");
        return host.runUntil(a -> a instanceof CarStatusDetailActivity && Host.texts(a).contains("Odometer"), 15000);
    }

    /** Taps the help icon of the card titled so, checks that its help screen shows, and goes back. */
    private void help(Activity screen, String card, Class<?> helpScreen) throws Exception {
        View parent = find(screen.getWindow().getDecorView(), android.widget.TextView.class, card);
        while (parent.findViewById(R.id.img_help) == null) {
            parent = (View) parent.getParent();
        }
        parent.findViewById(R.id.img_help).performClick();
        Activity help = host.runUntil(a -> a instanceof CarStatusHelpActivity, 10000);
        Fragment shown = ((FragmentActivity) help).getSupportFragmentManager().findFragmentById(R.id.container_content);
        assertTrue(String.valueOf(shown), helpScreen.isInstance(shown) && !Host.texts(help).isEmpty());
        help.onBackPressed();
        host.runUntil(a -> a == screen, 10000);
    }

    /**
     * Types the value into the screen's open edit dialog and saves it while a proxy on the way (as a phone's
     * network may have) answers the save with its own HTML error page; the rest goes on to the cloud.
     * Returns the dialog's texts after the answer.
     */
    private List<String> saveBehindErrorPage(Activity screen, String value) throws Exception {
        host.runUntil(a -> dialog(a) != null && dialog(a).getDialog() != null, 5000);
        EditTextDialogFragment dialog = dialog(screen);
        Host.type(dialog.getDialog().findViewById(R.id.edit), value);
        try (AutoCloseable page = Host.proxy(r -> r.getMethod().equals("PUT") && r.getPath().endsWith("/vehicles/" + vehicleId)
                ? new MockResponse().setResponseCode(400).setHeader("Content-Type", "text/html")
                        .setBody("<html><body><h1>400 Bad Request</h1></body></html>") : null)) {
            press(dialog);
            host.runUntil(a -> Host.texts(dialog.getDialog()).contains(screen.getString(R.string.error_unknown)), 10000);
            return Host.texts(dialog.getDialog());
        }
    }

    private static EditTextDialogFragment dialog(Activity activity) {
        return (EditTextDialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(EditTextDialogFragment.TAG);
    }

    private void press(EditTextDialogFragment dialog) throws Exception {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1000);
    }

    private static RecyclerView tripList(Activity list, Class<?> tab) {
        for (Fragment f : ((FragmentActivity) list).getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (tab.isInstance(f) && f.getView() != null) {
                return f.getView().findViewById(R.id.recycler);
            }
        }
        return null;
    }

    /** Rows in a trip tab (trips, their day headers and the paging footer); 0 before the tab is shown. */
    private static int count(Activity list, Class<?> tab) {
        RecyclerView recycler = list instanceof TripListActivity ? tripList(list, tab) : null;
        return recycler == null ? 0 : recycler.getAdapter().getItemCount();
    }

    /** Entries in the screen's chart of that kind (LineChart, BarChart). */
    private static int chartEntries(Activity screen, String kind) {
        Chart<?> chart = find(screen.getWindow().getDecorView(), Chart.class, kind);
        ChartData<?> data = chart == null ? null : chart.getData();
        return data == null ? 0 : data.getEntryCount();
    }

    private GoogleMap map(Activity screen) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment) {
                ((SupportMapFragment) f).getMapAsync(m -> map[0] = m);
            }
        }
        host.run(200);
        return map[0];
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    /** The first shown view of the type (with that text, or of that class name when it is a chart). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String key) {
        if (type.isInstance(view) && (key == null || (view instanceof android.widget.TextView
                ? key.equals(((android.widget.TextView) view).getText().toString()) : view.getClass().getSimpleName().equals(key)))) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
