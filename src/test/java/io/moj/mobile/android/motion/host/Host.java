package io.moj.mobile.android.motion.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.segment.analytics.Analytics;
import com.segment.analytics.ConnectionFactory;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Function;
import java.util.function.Predicate;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.service.gcm.GcmListenerService;
import io.moj.mobile.android.motion.ui.splash.SplashActivity;
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;
import standin.cloud.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a phone's system would do it: starts the stand-in cloud and points the app at it,
 * carries out the activities and services the app starts, and runs the main looper.
 */
public final class Host {

    public static CloudServer server;
    /** The host of the running test, which the binding shadow asks for services. */
    static Host current;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** For an activity started for a result: the activity that asked, and the request code it sent. */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    /** Intents for other apps' screens, which the host doesn't have, in the order the app sent them. */
    public final List<Intent> outside = new ArrayList<>();
    private Object[] outsideCall;
    private int startId;

    /**
     * Installs the app as the phone would, granting the permissions its manifest asks for; the phone's
     * network is the stand-in server, which the analytics library's uploads reach too.
     */
    public Host() throws Exception {
        current = this;
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        try {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // A phone used by touch: no view takes focus by itself when a screen opens.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        try {
            Analytics.setSingletonInstance(new Analytics.Builder(app, "host").connectionFactory(new ConnectionFactory() {
                @Override
                protected HttpURLConnection openConnection(String url) throws IOException {
                    return (HttpURLConnection) new URL(System.getProperty("mojio.server") + new URL(url).getFile()).openConnection();
                }
            }).build());
        } catch (IllegalStateException alreadySet) {
            // set by an earlier test in this sandbox
        }
    }

    /**
     * Starts the stand-in server once per JVM and sets the mojio.server property to it, unless that
     * property already names a running one (README, "Start").
     */
    public static CloudServer startServer() throws Exception {
        if (server == null && System.getProperty("mojio.server") == null) {
            server = new CloudServer();
            server.start(0);
            System.setProperty("mojio.server", server.url());
        }
        return server;
    }

    /** A request to the stand-in server (its /host API, or the accounts API as a person with curl would). */
    public static String http(String method, String path, String json) throws IOException {
        return http(method, path, json, null);
    }

    /** A request to the cloud's REST API as the user, with a token for the password, as a person with curl would. */
    public static String api(String user, String password, String method, String path, String json) throws IOException {
        String token = http("POST", "/oauth2/token", "grant_type=password&username=" + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")).replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
        return http(method, "/v2/" + path, json, "Bearer " + token);
    }

    private static String http(String method, String path, String json, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("mojio.server") + path).openConnection();
        connection.setRequestMethod(method);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes("UTF-8"));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        Scanner body = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
        return body != null && body.hasNext() ? body.next() : "";
    }

    /** Cuts the phone off from the cloud (its address points where nothing listens); closing it reconnects. */
    public static AutoCloseable offline() {
        String cloud = System.getProperty("mojio.server");
        System.setProperty("mojio.server", "http://127.0.0.1:1");
        return () -> System.setProperty("mojio.server", cloud);
    }

    /**
     * Puts a proxy in front of the cloud, as the phone's network may have: it gives the rule's answer where the
     * rule has one and hands the rest on to the cloud. Closing it takes it away again.
     */
    public static AutoCloseable proxy(Function<RecordedRequest, MockResponse> rule) throws Exception {
        String cloud = System.getProperty("mojio.server");
        OkHttpClient client = new OkHttpClient();
        MockWebServer proxy = new MockWebServer();
        proxy.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = rule.apply(request);
                if (answer != null) {
                    return answer;
                }
                byte[] body = request.getBody().readByteArray();
                okhttp3.Request forward = new okhttp3.Request.Builder().url(cloud + request.getPath())
                        .headers(request.getHeaders().newBuilder().removeAll("Host").removeAll("Content-Length").build())
                        .method(request.getMethod(), body.length > 0 || request.getMethod().matches("POST|PUT|PATCH")
                                ? RequestBody.create(null, body) : null).build();
                try (okhttp3.Response response = client.newCall(forward).execute()) {
                    return new MockResponse().setResponseCode(response.code()).setHeaders(response.headers())
                            .setBody(new Buffer().write(response.body().bytes()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        proxy.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("mojio.server", "http://127.0.0.1:" + proxy.getPort());
        return () -> {
            System.setProperty("mojio.server", cloud);
            proxy.shutdown();
        };
    }

    /** Creates an account on the stand-in cloud, as signing up elsewhere would. */
    public static void register(String email, String password, String phoneDigits) throws IOException {
        http("POST", "/account/register", "{\"Email\":\"" + email + "\",\"Password\":\"" + password
                + "\",\"PhoneNumber\":\"" + phoneDigits + "\"}");
    }

    /** The PIN that the stand-in cloud last texted to the phone number, as its owner reads it. */
    public static String pin(String phoneDigits) throws IOException {
        return http("GET", "/host/sms?phone=" + phoneDigits, null).replaceAll(".*\"Pin\":\"(\\d+)\".*", "$1");
    }

    /** Types into a text field: a plain EditText, or the app's sticky input layout. */
    public static void type(View field, String text) {
        EditText editText = field instanceof StickyTextInputLayout ? ((StickyTextInputLayout) field).getEditText() : (EditText) field;
        editText.setText(text);
    }

    /** Types the PIN into the SMS verification screen's boxes, one digit each. */
    public static void typePin(Activity activity, String pin) {
        ViewGroup boxes = (ViewGroup) activity.findViewById(R.id.edit_pin).findViewById(R.id.container_edit_texts);
        for (int i = 0; i < pin.length(); i++) {
            type(boxes.getChildAt(i), pin.substring(i, i + 1));
        }
    }

    /**
     * From the app's start: the launcher, "Sign in", the phone number (US) and password, and the PIN
     * when the app asks to verify the phone. Returns the screen reached.
     */
    public Activity signIn(String phoneDigits, String password) throws Exception {
        launch(SplashActivity.class, SplashActivity.newIntent(RuntimeEnvironment.getApplication()));
        Activity activity = runUntil(a -> a.findViewById(R.id.txt_sign_in) != null, 20000);
        activity.findViewById(R.id.txt_sign_in).performClick();
        activity = runUntil(a -> a.findViewById(R.id.btn_sign_in) != null, 10000);
        type(activity.findViewById(R.id.edit_phone), phoneDigits.substring(1));
        type(activity.findViewById(R.id.edit_password), password);
        activity.findViewById(R.id.btn_sign_in).performClick();
        Activity signInScreen = activity;
        activity = runUntil(a -> a != signInScreen && !(a instanceof SplashActivity), 15000);
        if (activity.findViewById(R.id.edit_pin) != null) {
            typePin(activity, pin(phoneDigits));
            activity = runUntil(a -> a.findViewById(R.id.edit_pin) == null && !(a instanceof SplashActivity), 15000);
        }
        return run(1000);
    }

    /** Launches an activity on top of the current one, which is paused and stopped as on a phone. */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        Activity below = current();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : activities) {
                controller.get().finish();
            }
            finishActivities();
        } else if (below != null) {
            controller(below).pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Runs the looper and carries out started activities, results, finishes and services until time is up. */
    public Activity run(long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // The phone's clock moves with real time, so delayed work (main and background loopers) comes due.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            ResolveInfo own = next == null || next.intent.getComponent() != null ? null
                    : app.getPackageManager().resolveActivity(new Intent(next.intent).setPackage(app.getPackageName()), 0);
            if (own != null) {
                next.intent.setClassName(app, own.activityInfo.name);
            } else if (next != null && next.intent.getComponent() == null) {
                // Another app's screen (browser, dialer, mail, contacts, system settings): the host has none.
                outside.add(next.intent);
                outsideCall = next.requestCode >= 0 ? new Object[] {current(), next.intent} : null;
                continue;
            }
            if (next != null) {
                Activity caller = current();
                launchIntent(next.intent);
                if (next.requestCode >= 0) {
                    callers.put(current(), new Object[] {caller, next.requestCode});
                }
                continue;
            }
            if (finishActivities()) {
                continue;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            Thread.sleep(50);
        }
        return current();
    }

    /** Destroys finished activities, hands their results to their callers and brings the one below back. */
    private boolean finishActivities() {
        boolean any = false;
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            any = true;
            boolean top = activity == current() || i == activities.size() - 1;
            activities.remove(i);
            // As on a phone, a finishing screen gets only the steps it still needs: pause if resumed, stop if not stopped.
            if (activity.isResumed()) {
                controller.pause();
            }
            Object[] call = callers.remove(activity);
            if (call != null && call[0] != null && !((Activity) call[0]).isFinishing()) {
                // By request code as the phone does (Robolectric's receiveResult matches intents without
                // their extras, so two starts of one screen would mix up their callers).
                shadowOf((Activity) call[0]).internalCallDispatchActivityResult(null, (Integer) call[1],
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            // The one beneath comes back unless the result just made it finish too (it is handled next).
            Activity below = current();
            if (top && below != null && controller(below) != null && (i == 0 || !activities.get(i - 1).get().isFinishing())) {
                controller(below).restart().resume();
            }
            if (!ReflectionHelpers.<Boolean>getField(activity, "mStopped")) {
                controller.stop();
            }
            controller.destroy();
        }
        return any;
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void launchIntent(Intent intent) {
        try {
            launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A push message from the cloud, handed to the app's listener service as the phone's push service would. */
    public void push(String observer, String entity) {
        Application app = RuntimeEnvironment.getApplication();
        startService(new Intent(app, GcmListenerService.class).putExtra("from", app.getString(R.string.gcm_sender_id))
                .putExtra("observer", observer).putExtra("entity", entity));
    }

    /** Starts the service as the system would: created once, then each start handed to the same instance. */
    public Service startService(Intent intent) {
        return service(intent).withIntent(intent).startCommand(0, ++startId).get();
    }

    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /** The newest activity that is not finishing. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** Runs as run() does until the current screen meets the condition (at most millis), and returns it. */
    public Activity runUntil(Predicate<Activity> condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Activity activity = run(100);
        while ((activity == null || !condition.test(activity)) && System.currentTimeMillis() < end) {
            activity = run(100);
        }
        return activity;
    }

    /** Answers the last outside screen started for a result (e.g. the contact picker), as that app would. */
    public void answer(int resultCode, Intent data) {
        shadowOf((Activity) outsideCall[0]).receiveResult((Intent) outsideCall[1], resultCode, data);
        outsideCall = null;
    }

    /** The user comes back from another app's screen (e.g. system settings): the screen below is stopped and resumed. */
    public Activity comeBack() throws InterruptedException {
        controller(current()).pause().stop().restart().resume();
        return run(500);
    }

    /** The current screen is rebuilt from its saved state, as on rotation; it keeps its caller. */
    public Activity recreate() throws InterruptedException {
        ActivityController<? extends Activity> controller = controller(current());
        Object[] call = callers.remove(controller.get());
        controller.recreate();
        if (call != null) {
            callers.put(controller.get(), call);
        }
        return run(500);
    }

    /** Taps the shown text on the screen: the nearest clickable view holding it gets the click. */
    public static void tap(Activity activity, String text) {
        View view = viewWithText(activity.getWindow().getDecorView(), text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("Nothing to tap shows " + text);
        }
        view.performClick();
    }

    /** The first shown view below this one (itself included) whose text is this text, or null. */
    public static View viewWithText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the item with this title in the popup (overflow) menu showing on top, as a finger would. */
    public static void clickPopupItem(String title) {
        List<View> windows = org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        for (int w = windows.size() - 1; w >= 0; w--) {
            android.widget.ListView list = listIn(windows.get(w));
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof android.view.MenuItem
                        && title.equals(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    return;
                }
            }
        }
        throw new AssertionError("No popup menu item " + title);
    }

    private static android.widget.ListView listIn(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.widget.ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The texts that the activity's window shows, in order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts that a part of a screen (a list, a card) shows, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The texts that a dialog's window shows, in order. */
    public static List<String> texts(android.app.Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
