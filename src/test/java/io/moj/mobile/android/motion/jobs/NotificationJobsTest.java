package io.moj.mobile.android.motion.jobs;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.host.Host;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    static void p(String tag, Activity a) {
        System.out.println(tag + " " + a.getClass().getSimpleName() + " " + Host.texts(a) + ((FragmentActivity) a).getSupportFragmentManager().getFragments());
    }

    static View find(View v, Class<?> c) {
        if (c.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), c); if (f != null) return f; }
        return null;
    }

    static String veh(String id, String name) {
        return "{\"Id\":\"" + id + "\",\"Type\":\"Vehicle\",\"Name\":\"" + name + "\"}";
    }

    static final String LOC = "\"Location\":{\"Name\":\"100 Queen St W, Toronto\",\"Latitude\":43.6532,\"Longitude\":-79.3832}";

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Host host = new Host();
        String email = "notes1@example.com";
        Host.register(email, "secret123", "14165559201");
        String m = Host.http("POST", "/host/mojios?owner=" + email, "{\"IMEI\":\"359000000000201\"}");
        String id = m.replaceAll(".*\"VehicleId\":\"([^\"]+)\".*", "$1");
        String vin = "1HGCM82633A004352";
        Host.http("PUT", "/host/vehicles/" + id, "{\"Name\":\"Van\",\"VIN\":\"" + vin + "\",\"LastContactTime\":\"2024-05-03T11:00:00.000Z\",\"Location\":{\"Lat\":43.65,\"Lng\":-79.38,\"Status\":[\"LOCKED\"]},"
                + "\"DiagnosticCodes\":[{\"Code\":\"P0300\",\"Description\":\"Random misfire detected\",\"Instructions\":\"Have the ignition checked.\",\"Severity\":\"HIGH\",\"Timestamp\":\"2024-05-03T10:00:00.000Z\"}]}");
        Host.http("PUT", "/host/vehicles/" + id + "/vindetails", "{\"VIN\":\"" + vin + "\",\"Make\":\"Honda\",\"Model\":\"Accord\",\"Year\":2003,"
                + "\"Recalls\":[{\"Title\":\"Airbag inflator\",\"RecalledComponentId\":\"AIRBAG-1\",\"DefectSummary\":\"The inflator may rupture.\",\"ConsequenceSummary\":\"Metal fragments may strike occupants.\",\"CorrectiveAction\":\"Dealers will replace the inflator.\",\"ReportReceivedDate\":\"2024-01-15T00:00:00.000Z\"}]}");
        String trip = Host.http("POST", "/host/vehicles/" + id + "/trips", "{\"StartTimestamp\":\"2024-05-03T10:00:00.000Z\",\"EndTimestamp\":\"2024-05-03T10:30:00.000Z\",\"Duration\":1800000}");
        String tripId = trip.replaceAll(".*\"Id\":\"([^\"]+)\".*", "$1");
        for (int i = 0; i < 100; i++) {
            Host.http("POST", "/host/activities?owner=" + email, "{\"Type\":\"Announce\",\"Published\":\"2024-04-01T10:" + String.format("%02d", i % 60) + ":" + String.format("%02d", i / 60) + ".000Z\",\"StartTime\":\"2024-04-01T10:00:00.000Z\",\"Object\":{\"Type\":\"Battery\"},\"Target\":" + veh(id, "Van") + ",\"NameMap\":{\"en\":\"Low battery " + i + "\"}}");
        }
        String t = "\"Published\":\"2024-05-03T12:%1$02d:00.000Z\",\"StartTime\":\"2024-05-03T12:%1$02d:00.000Z\",";
        String[] acts = {
            "{\"Type\":\"Arrive\"," + t + "\"EndTime\":\"2024-05-03T10:30:00.000Z\",\"Target\":" + veh(id, "Van") + ",\"Result\":{\"Id\":\"" + tripId + "\",\"Type\":\"Trip\"}," + LOC + "}",
            "{\"Type\":\"Announce\"," + t + "\"Object\":{\"Type\":\"SpeedLimit\"},\"Target\":" + veh(id, "Van") + "," + LOC + ",\"NameMap\":{\"en\":\"Van went 130 km/h\"}}",
            "{\"Type\":\"Arrive\"," + t + "\"Object\":{\"Type\":\"Geofence\",\"Location\":{\"Latitude\":43.65,\"Longitude\":-79.38,\"Radius\":500}},\"Target\":" + veh(id, "Van") + "," + LOC + ",\"NameMap\":{\"en\":\"Home\"}}",
            "{\"Type\":\"Announce\"," + t + "\"Object\":{\"Type\":\"FuelLevel\"},\"Target\":" + veh(id, "Van") + ",\"NameMap\":{\"en\":\"Fuel is below 15%%\"}}",
            "{\"Type\":\"Add\"," + t + "\"Object\":{\"Type\":\"Dtc\",\"Name\":\"P0300\",\"SummaryMap\":{\"en\":\"Random misfire detected\"}},\"Target\":" + veh(id, "Van") + ",\"NameMap\":{\"en\":\"P0300 found\"}}",
            "{\"Type\":\"Add\"," + t + "\"Object\":{\"Type\":\"Recall\",\"Id\":\"AIRBAG-1\"},\"Target\":" + veh(id, "Van") + ",\"NameMap\":{\"en\":\"New recall\"}}",
            "{\"Type\":\"Add\"," + t + "\"Object\":{\"Type\":\"TelematicDevice\"},\"Origin\":" + veh(id, "Van") + ",\"NameMap\":{\"en\":\"Van connected\"}}",
            "{\"Type\":\"Announce\"," + t + "\"Object\":{\"Type\":\"Note\",\"SummaryMap\":{\"en\":\"Your plan renews in 5 days.\"}},\"Target\":{\"Id\":\"sub-1\",\"AttributedTo\":" + veh(id, "Van") + "},\"NameMap\":{\"en\":\"Carrier message\"}}",
            "{\"Type\":\"Leave\"," + t + "\"Target\":" + veh(id, "Van") + ",\"Result\":{\"Id\":\"" + tripId + "\",\"Location\":{\"Latitude\":43.65,\"Longitude\":-79.38}}," + LOC + ",\"NameMap\":{\"en\":\"Trip started\"}}",
            "{\"Type\":\"Leave\"," + t + "\"Target\":" + veh(id, "Van") + "," + LOC + ",\"NameMap\":{\"en\":\"Van is being towed\"}}",
            "{\"Type\":\"Move\"," + t + "\"Target\":" + veh(id, "Van") + "," + LOC + ",\"NameMap\":{\"en\":\"Van was bumped\"}}",
            "{\"Type\":\"Announce\"," + t + "\"Object\":{\"Type\":\"Battery\"},\"Target\":" + veh(id, "Van") + ",\"NameMap\":{\"en\":\"Battery is low\"}}",
            "{\"Type\":\"Announce\"," + t + "\"Object\":{\"Type\":\"CheckEngineLight\"},\"Target\":" + veh(id, "Van") + ",\"NameMap\":{\"en\":\"Check engine light on\"}}",
            "{\"Type\":\"Remove\"," + t + "\"Origin\":" + veh(id, "Van") + "," + LOC + ",\"NameMap\":{\"en\":\"Device unplugged\"}}",
        };
        for (int i = 0; i < acts.length; i++) {
            Host.http("POST", "/host/activities?owner=" + email, String.format(acts[i], i));
        }
        Activity a = host.signIn("14165559201", "secret123");
        a = host.run(3000);
        p("HOME", a);
        a.findViewById(R.id.btn_notifications).performClick();
        a = host.run(5000);
        p("LIST", a);
        a.onBackPressed();
        a = host.run(2000);
        a.findViewById(R.id.btn_notifications).performClick();
        a = host.run(5000);
        p("LIST2", a);
        RecyclerView rv = (RecyclerView) find(a.getWindow().getDecorView(), RecyclerView.class);
        System.out.println("COUNT " + rv.getAdapter().getItemCount());
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        a = host.run(4000);
        System.out.println("COUNT " + rv.getAdapter().getItemCount());
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        a = host.run(4000);
        System.out.println("COUNT " + rv.getAdapter().getItemCount());
        System.out.println("STORAGE " + Host.api(email, "secret123", "GET", "me", null));
        for (int i = 0; i < acts.length; i++) {
            rv.scrollToPosition(i);
            host.run(300);
            View row = rv.getLayoutManager().findViewByPosition(i);
            row.performClick();
            Activity d = host.run(3000);
            p("TAP " + i, d);
            if (i == 8 || i == 9) { android.widget.Button b = (android.widget.Button) find(d.getWindow().getDecorView(), android.widget.Button.class); System.out.println("BTN " + b.getText()); b.performClick(); host.run(500); System.out.println("OUTSIDE " + host.outside); }
            if (d != a) { d.onBackPressed(); host.run(1000); }
        }
        System.out.println("OUTSIDE " + host.outside);
    }
}
