/*
 * Drives the courier login screen and its fragment form under Robolectric, with TestGateway
 * answering the network calls. registeredLoginScreen starts the gateway, registers the application
 * context with it and only then builds the login activity, so every test that uses it sees a
 * registered device. Tests act through the real views: setting text changes whether Next is
 * enabled, a click sends the ID, and TestGateway.waitFor polls until the answer has reached the
 * main thread. The last test works on the ID field's compound drawables, whose tap targets move
 * with their position.
 */
package com.evnenix.ipaygold.fedex;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;

import com.evnenix.ipaygold.fedex.activities.MainActivity;
import com.evnenix.ipaygold.fedex.fedex.FedexLoginActivity;
import com.evnenix.ipaygold.fedex.fedex.FedexLoginFragment;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.views.DrawableEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Courier login on FedexLoginActivity against the stand-in gateway: a known employee ID opens MainActivity, an
 * unknown one shows the server's message, and Next waits for an ID.
 */
@RunWith(RobolectricTestRunner.class)
public class CourierLoginTest {

    /**
     * The rule returned by TestGateway wraps every test in this class, including the fragment test
     * that never starts the gateway.
     */
    @Rule
    public final TestRule leftoverRequests = TestGateway.endingLeftoverRequests();

    /**
     * Order matters here: the gateway is running and the device is registered before the activity
     * is built, because setup() runs create, start and resume in one call.
     */
    private static FedexLoginActivity registeredLoginScreen() throws Exception {
        TestGateway.start();
        Context context = RuntimeEnvironment.getApplication();
        TestGateway.register(context);
        return Robolectric.buildActivity(FedexLoginActivity.class).setup().get();
    }

    @Test
    public void knownEmployeeOpensMain() throws Exception {
        final FedexLoginActivity login = registeredLoginScreen();
        Button next = (Button) login.findViewById(R.id.next);
        // Next starts disabled while the ID field is empty and turns on as soon as text is set,
        // with no click or focus needed.
        assertFalse(next.isEnabled());
        ((EditText) login.findViewById(R.id.employee_id)).setText(TestGateway.EMPLOYEE);
        assertTrue(next.isEnabled());
        next.performClick();

        // The login is answered asynchronously; the activity finishing is the sign that it has
        // moved on, and only then is there a started activity to read.
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        Activity main = Screens.next(login);
        assertTrue(main instanceof MainActivity);
        // The employee number stored by LoginUtils, read through the new activity, must equal the
        // ID that was typed.
        assertEquals(TestGateway.EMPLOYEE, LoginUtils.getEmployeeNumber(main));
    }

    @Test
    public void blankIdKeepsNextDisabledAndUnknownIdStaysOnLogin() throws Exception {
        FedexLoginActivity login = registeredLoginScreen();
        EditText id = (EditText) login.findViewById(R.id.employee_id);
        Button next = (Button) login.findViewById(R.id.next);
        // Whitespace alone counts as blank, so three spaces keep Next disabled.
        id.setText("   ");
        assertFalse(next.isEnabled());

        id.setText("9999");
        next.performClick();
        // The expected message names the ID that was sent, so it also shows the field's text went
        // out as typed.
        RegistrationTest.awaitDialog("Unknown employee id 9999");
        // Idling after the dialog lets queued work run before the checks, so a late finish or
        // activity start would still be caught.
        ShadowLooper.idleMainLooper();
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused ID leaves no last-login record behind.
        assertNull(LoginUtils.getLastLogin(login));
    }

    /** The fragment form of the courier login: Next refuses an empty ID and passes a typed one on. */
    @Test
    public void loginFragmentRefusesEmptyIdAndFinishesWithOne() throws Exception {
        // A one-element array lets the anonymous listener set a flag that the test method can
        // read.
        final boolean[] finished = new boolean[1];
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                new FedexLoginFragment(new FedexLoginFragment.OnFragmentFinishListener() {
                    @Override
                    public void onFragmentFinished() {
                        finished[0] = true;
                    }
                })).commit();
        // The commit is asynchronous; executing pending transactions attaches the fragment's views
        // so findViewById on the host finds them.
        host.getSupportFragmentManager().executePendingTransactions();
        EditText id = (EditText) host.findViewById(R.id.employee_id);
        host.findViewById(R.id.next).performClick();
        // The empty ID is refused locally with a field error, and the finish listener is not
        // called.
        assertNotNull(id.getError());
        assertFalse(finished[0]);

        id.setText(TestGateway.EMPLOYEE);
        host.findViewById(R.id.next).performClick();
        assertTrue(finished[0]);
    }

    @Test
    public void idFieldIconsAnswerOnlyWhereTheyAreShown() throws Exception {
        FedexLoginActivity login = registeredLoginScreen();
        DrawableEditText id = (DrawableEditText) login.findViewById(R.id.employee_id);
        // Index 0 of getCompoundDrawables is the left drawable; the centre of its bounds is the
        // tap point reused below.
        Drawable clear = id.getCompoundDrawables()[0];
        int x = clear.getBounds().centerX();
        int y = clear.getBounds().centerY();
        id.setText("1001");
        Screens.tap(id, x, y);
        assertEquals("", id.getText().toString());

        // hidden, the clear icon clears nothing
        id.setCompoundDrawables(null, null, null, null);
        id.setText("1001");
        Screens.tap(id, x, y);
        assertEquals("1001", id.getText().toString());

        // an icon below the text answers where it is drawn, centred above the bottom padding
        final List<DrawableEditText.OnDrawableClickListener.DrawablePosition> clicked =
                new ArrayList<DrawableEditText.OnDrawableClickListener.DrawablePosition>();
        id.setOnDrawableClickListener(new DrawableEditText.OnDrawableClickListener() {
            @Override
            public void onDrawableClicked(DrawableEditText caller, DrawablePosition pos) {
                clicked.add(pos);
            }
        });
        // The same drawable moves to the bottom slot, and idling lets the layout that follows
        // settle before the taps.
        id.setCompoundDrawables(null, null, null, clear);
        ShadowLooper.idleMainLooper();
        Screens.tap(id, x, y);
        // The old left-icon point now hits no icon, so the listener records nothing.
        assertTrue(clicked.isEmpty());
        // x is the middle of the text area between the compound paddings: a width of 400 with 20
        // on each side gives (400 + 20 - 20) / 2 = 200; y is the icon's centre above the bottom
        // padding: height 120, padding 10 and a 24-high icon give 120 - 10 - 12 = 98.
        Screens.tap(id, (id.getWidth() + id.getCompoundPaddingLeft() - id.getCompoundPaddingRight()) / 2,
                id.getHeight() - id.getPaddingBottom() - clear.getBounds().height() / 2);
        assertEquals(Arrays.asList(DrawableEditText.OnDrawableClickListener.DrawablePosition.BOTTOM), clicked);
    }
}
