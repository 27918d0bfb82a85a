package com.evnenix.ipaygold.fedex;

import android.app.Activity;
import android.widget.Button;

import com.evnenix.ipaygold.fedex.activities.SplashScreen;
import com.evnenix.ipaygold.fedex.fedex.FedexLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void freshInstallOpensCourierLogin() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Activity next = Screens.next(splash);
        assertTrue(next instanceof FedexLoginActivity);
        assertNotNull(next.findViewById(R.id.employee_id));
        assertFalse(((Button) next.findViewById(R.id.next)).isEnabled());
    }
}
