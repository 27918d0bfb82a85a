package com.evnenix.ipaygold.fedex;

import android.app.Activity;

import com.evnenix.ipaygold.fedex.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): runs the app from its launcher under Robolectric, and for each screen it opens prints the
 * activity and its visible texts and writes a screenshot to target/screens/. The app talks to the stand-in gateway,
 * started here on 127.0.0.1.
 * Run with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        TestGateway.start();
        System.out.println("Stand-in gateway: " + System.getProperty("gateway.url"));
        Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        for (int n = 1; activity != null && n <= 10; n++) {
            File shot = new File("target/screens/" + n + "-" + activity.getClass().getSimpleName() + ".png");
            Screens.screenshot(activity, shot);
            System.out.println("Screen " + n + ": " + activity.getClass().getName());
            for (String text : Screens.visibleTexts(activity)) {
                System.out.println("    " + text);
            }
            System.out.println("    screenshot: " + shot);
            activity = Screens.next(activity);
        }
    }
}
