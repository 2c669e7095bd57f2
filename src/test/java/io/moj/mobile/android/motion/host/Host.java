package io.moj.mobile.android.motion.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.segment.analytics.Analytics;
import com.segment.analytics.ConnectionFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Runs the looper and carries out started activities and services until nothing new happens or time is up. */
    public Activity run(long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                launchIntent(next);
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

    @SuppressWarnings("unchecked")
    private void launchIntent(Intent intent) {
        try {
            launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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

    /** The texts that the activity's window shows, in order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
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
