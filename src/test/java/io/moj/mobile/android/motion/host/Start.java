package io.moj.mobile.android.motion.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.moj.mobile.android.motion.ui.splash.SplashActivity;

/**
 * The app's start (README, "Start"): `mvn -q test -Dtest=Start`. Starts the stand-in cloud, launches the
 * launcher activity as the phone would, runs it for a while and prints the screen it reached and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch(SplashActivity.class, SplashActivity.newIntent(RuntimeEnvironment.getApplication())
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity screen = host.run(Long.getLong("start.millis", 3000));
        System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        for (String text : Host.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
