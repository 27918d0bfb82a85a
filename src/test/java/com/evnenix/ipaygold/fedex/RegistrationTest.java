/*
 * Robolectric tests that check a device gets registered with the TestGateway, either through the
 * drawer's login form or through a yaad.ipayfedex view link, and that a command sent before
 * registration leads back to that form. Each test starts the gateway first, drives the activities
 * through clicks or intents, and then checks what LoginUtils has stored for the application.
 * openLoginForm and save fill in the form and submit it through the options menu. openLink starts
 * MainActivity with a view intent. awaitDialog polls through TestGateway.waitFor until a showing
 * MyDialog carries the expected text, because the gateway's replies arrive asynchronously.
 */
package com.evnenix.ipaygold.fedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.activities.MainActivity;
import com.evnenix.ipaygold.fedex.fedex.FedexLoginActivity;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.views.MyDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device registration from the drawer's login form and by a yaad.ipayfedex link, and the "must login" dialog's route to the form. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Built by TestGateway.endingLeftoverRequests; JUnit applies it around every test in this
     * class.
     */
    @Rule
    public final TestRule leftoverRequests = TestGateway.endingLeftoverRequests();

    /** terminal.name in the stand-in's data file */
    private static final String TERMINAL_NAME = "Demo Courier Terminal";
    /**
     * The base link carries the terminal as m and the user as u. Each link test appends the
     * password p and, except in the refused case, the flag h.
     */
    private static final String LINK = "yaad.ipayfedex://x?m=" + TestGateway.TERMINAL + "&u=" + TestGateway.USER;

    @Test
    public void drawerLoginRegistersDeviceAndOpensCourierLogin() throws Exception {
        // Started at the top of every test, before any screen sends a request.
        TestGateway.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View form = openLoginForm(main);
        save(main, form, TestGateway.USER, TestGateway.TERMINAL, TestGateway.PASSWORD);

        // The reply comes back asynchronously, so the test polls for the success dialog before it
        // reads the stored login state.
        awaitDialog(main.getString(R.string.dialog_title_login_successful));
        assertTrue(LoginUtils.isSignedIn(main));
        // The welcome line is the drawer_welcome string, one space, and the terminal name the
        // gateway returned.
        assertEquals(main.getString(R.string.drawer_welcome) + " " + TERMINAL_NAME,
                ((TextView) main.findViewById(R.id.welcome)).getText().toString());
        // Advances the main looper's clock by 3 seconds so that tasks posted with a delay up to
        // then run before Screens.next looks for the started activity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(Screens.next(main) instanceof FedexLoginActivity);
    }

    @Test
    public void drawerLoginRefusesEmptyFieldAndWrongPassword() throws Exception {
        TestGateway.start();
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View form = openLoginForm(main);
        // The count of dialogs shown so far lets the empty-terminal case prove that no new dialog
        // appeared.
        int dialogs = ShadowDialog.getShownDialogs().size();

        // an empty terminal is refused before anything is stored or sent
        save(main, form, TestGateway.USER, "  ", TestGateway.PASSWORD);
        // Runs the pending main-thread tasks so that a refused save has had every chance to show
        // something.
        ShadowLooper.idleMainLooper();
        // String.valueOf turns a null error into "null", so a missing field error fails the
        // comparison instead of throwing.
        assertEquals(main.getString(R.string.err_empty_terminal),
                String.valueOf(((EditText) form.findViewById(R.id.terminal)).getError()));
        assertNull(LoginUtils.getUserName(context));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // a wrong password: the server's message, the stored user cleared, no courier login
        save(main, form, TestGateway.USER, TestGateway.TERMINAL, "wrong");
        awaitDialog("Wrong user name or password");
        assertNull(LoginUtils.getUserName(context));
        assertFalse(LoginUtils.isSignedIn(context));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Even after 3 simulated seconds, no activity has been started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void linkRegistersDevice() throws Exception {
        TestGateway.start();
        // With h=0, the plain account password goes in p.
        MainActivity main = openLink(LINK + "&p=" + TestGateway.PASSWORD + "&h=0");
        // The dialog is found by the terminal name in its text, and is then checked for the
        // from-link success title as well.
        Dialog dialog = awaitDialog(TERMINAL_NAME);
        assertTrue(texts(dialog).contains(main.getString(R.string.dialog_title_login_successful_from_url)));
        assertTrue(LoginUtils.isSignedIn(main));
    }

    @Test
    public void linkWithHashedPasswordRegistersAndLinkMissingParameterIsRefused() throws Exception {
        TestGateway.start();
        Context context = RuntimeEnvironment.getApplication();
        // Registers once so that LoginUtils holds the SecurePass the gateway issued. The code
        // reads it and then clears the stored parameters, so the link below has to register again
        // on its own.
        TestGateway.register(context);
        String securePass = LoginUtils.getUserPassword(context);
        LoginUtils.clearUserParameters(context);

        // h=1: p is the SecurePass the gateway handed out, sent as a hash
        openLink(LINK + "&p=" + securePass + "&h=1");
        awaitDialog(TERMINAL_NAME);
        assertTrue(LoginUtils.isSignedIn(context));

        // no h: the link error dialog
        MainActivity main = openLink(LINK + "&p=" + TestGateway.PASSWORD);
        awaitDialog(main.getString(R.string.dialog_title_reg_url_error));
    }

    @Test
    public void commandBeforeRegistrationAsksToLoginAndOkOpensRegistrationForm() throws Exception {
        TestGateway.start();
        // Nothing has been registered in this test, so the press on next meets the unregistered
        // state.
        FedexLoginActivity login = (FedexLoginActivity) Robolectric.buildActivity(FedexLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.employee_id)).setText(TestGateway.EMPLOYEE);
        login.findViewById(R.id.next).performClick();

        Dialog dialog = awaitDialog(login.getString(R.string.dialog_msg_must_login));
        dialog.findViewById(R.id.ok).performClick();
        // Pressing OK starts MainActivity. A shown username field there means the registration
        // form was opened, not just the main screen.
        Activity main = Screens.next(login);
        assertTrue(main instanceof MainActivity);
        View username = main.findViewById(R.id.username);
        assertTrue(username != null && username.isShown());
    }

    /** Clicks the drawer's login item; returns the drawer-fragment frame holding the form. */
    private static View openLoginForm(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
        int login = MainActivity.DRAWER_ITEM.login.ordinal();
        // Clicks the row at the login entry's ordinal, passing that row's view and adapter id as a
        // real tap would.
        list.performItemClick(list.getChildAt(login), login, list.getItemIdAtPosition(login));
        // Lets the fragment change that the click causes take effect before the frame is read.
        ShadowLooper.idleMainLooper();
        return main.findViewById(R.id.frame_container);
    }

    /** Types the form and picks the Save item of the activity's menu. */
    private static void save(MainActivity main, View form, String user, String terminal, String password) {
        ((EditText) form.findViewById(R.id.username)).setText(user);
        ((EditText) form.findViewById(R.id.terminal)).setText(terminal);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        // The menu is rebuilt and the looper idled so that the options menu reflects the shown
        // form, and findItem can return its Save item.
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.save));
    }

    private static MainActivity openLink(String link) {
        // A view intent carrying the parsed link, in the form a link tap delivers it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits for a showing MyDialog whose header or message holds the text. */
    static Dialog awaitDialog(final String text) throws Exception {
        // A one-element array lets the anonymous Callable hand back the dialog it finds.
        final Dialog[] found = new Dialog[1];
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Dialog> shown = ShadowDialog.getShownDialogs();
                // Scans from the newest dialog backwards and stops at the first match, so the most
                // recently shown matching dialog wins.
                for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                    Dialog d = shown.get(i);
                    if (d instanceof MyDialog && d.isShowing() && texts(d).contains(text)) {
                        found[0] = d;
                    }
                }
                // False until a match is found; TestGateway.waitFor keeps calling the condition
                // with this result.
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static String texts(Dialog dialog) {
        // Title and message are joined with a newline, so a contains check matches text in either
        // one.
        return ((TextView) dialog.findViewById(R.id.title)).getText() + "\n"
                + ((TextView) dialog.findViewById(R.id.message)).getText();
    }
}
