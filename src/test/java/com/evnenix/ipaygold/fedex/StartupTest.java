/*
 * Checks which screen the launcher leads to, given whether the device is registered and when the
 * courier last logged in. Each test builds SplashScreen and then lets Screens.next start whatever
 * activity it launched. Tests needing a registered device first start the test gateway and
 * register through it. The rule ends requests a test left behind, so none answers into the next
 * one.
 */
package com.evnenix.ipaygold.fedex;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.evnenix.ipaygold.fedex.activities.MainActivity;
import com.evnenix.ipaygold.fedex.activities.SplashScreen;
import com.evnenix.ipaygold.fedex.activities.ViewPagerActivity;
import com.evnenix.ipaygold.fedex.fedex.FedexLoginActivity;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Runs after every test, while its app still stands.
     */
    @Rule
    public final TestRule leftoverRequests = TestGateway.endingLeftoverRequests();

    private Activity startFromLauncher() throws Exception {
        // Returns null when the splash started no activity, so the instanceof assertions then
        // fail.
        return Screens.next(Robolectric.buildActivity(SplashScreen.class).setup().get());
    }

    @Test
    public void freshInstallOpensCourierLogin() throws Exception {
        Activity next = startFromLauncher();
        assertTrue(next instanceof FedexLoginActivity);
        assertNotNull(next.findViewById(R.id.employee_id));
        // On a fresh install the next button starts out disabled.
        assertFalse(((Button) next.findViewById(R.id.next)).isEnabled());
    }

    @Test
    public void registeredWithRecentCourierLoginOpensFedexPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestGateway.start();
        TestGateway.register(context);
        // Records a login moments ago, which is recent enough to skip the courier login.
        LoginUtils.setLastLogin(context, TestGateway.EMPLOYEE);
        Activity next = startFromLauncher();
        assertTrue(next instanceof MainActivity);
        // The pager's current page is compared by the FEDEX constant's ordinal.
        assertEquals(ViewPagerActivity.PAGER_FRAGMENT.FEDEX.ordinal(),
                ((ViewPager) next.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void registeredWithOldCourierLoginOpensCourierLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestGateway.start();
        TestGateway.register(context);
        // Writes a last login 25 hours ago (90,000,000 ms) straight into preferences, in
        // dd/MM/yyyy kk:mm:ss form.
        Utilities.getPreferences(context).edit().putString(LoginUtils.LOGIN_PARAMETERS.LAST_LOGIN.toString(),
                Utilities.formatDate(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L),
                        "dd/MM/yyyy kk:mm:ss")).commit();
        assertTrue(startFromLauncher() instanceof FedexLoginActivity);
    }
}
