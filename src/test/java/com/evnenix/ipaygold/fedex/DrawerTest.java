/*
 * Checks the drawer menu of MainActivity and the app-wide behaviour it reaches: help pages posted
 * to the gateway, the demo pager, language choice, logout, dialogs, the offline warning and
 * restart after a crash. Each test begins with startMain, which logs a courier in through
 * TestGateway and keeps the ActivityController in the controller field, so later steps can save
 * state or fetch a recreated instance. Drawer rows are clicked through the list's own
 * performItemClick, and the main looper is idled after steps whose effects arrive as posted work.
 * For web pages, recordPosts swaps a proxy into the web view to capture the posted address and
 * form, and fetch replays them over HttpURLConnection to read the gateway's reply.
 */
package com.evnenix.ipaygold.fedex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.activities.DemoScreensActivity;
import com.evnenix.ipaygold.fedex.activities.MainActivity;
import com.evnenix.ipaygold.fedex.activities.SplashScreen;
import com.evnenix.ipaygold.fedex.fedex.FedexLoginActivity;
import com.evnenix.ipaygold.fedex.fragments.WebViewFragment;
import com.evnenix.ipaygold.fedex.menudrawer.Drawer;
import com.evnenix.ipaygold.fedex.menudrawer.DrawerItem;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.views.MyDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Rule
    public final TestRule leftoverRequests = TestGateway.endingLeftoverRequests();

    /**
     * Set by startMain and read again after a state save or a recreate; null until startMain has
     * run.
     */
    private ActivityController<MainActivity> controller;

    /** Registered, courier logged in a moment ago: the app opens MainActivity. */
    private MainActivity startMain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestGateway.logIn(context);
        // setup() takes the activity through resume; the idle that follows runs work posted during
        // start-up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** A tap on a drawer row, as the drawer list reports it. */
    private static void clickDrawerItem(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list_slidermenu);
        // The row view is built afresh from the adapter and passed with the position as both
        // position and id, the values a real tap reports to the item listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static String drawerTitle(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list_slidermenu);
        // The adapter holds DrawerItem objects, so the title follows the language of the current
        // resources.
        return ((DrawerItem) list.getAdapter().getItem(position)).getTitle();
    }

    /**
     * Records what the next web view added to the drawer's frame posts (Robolectric's web view loads nothing):
     * [0] the address, [1] the form.
     */
    private static Object[] recordPosts(Activity activity) {
        // Both slots stay null until a postUrl call is seen.
        final Object[] posted = new Object[2];
        ((ViewGroup) activity.findViewById(R.id.frame_container)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        // Precondition: every child added to the frame holds a view with
                        // R.id.webview.
                        WebView web = (WebView) child.findViewById(R.id.webview);
                        // The web view's provider field is read and replaced by reflection; the
                        // proxy below forwards every call to the provider read here.
                        final Object provider = ReflectionHelpers.getField(web, "mProvider");
                        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(
                                WebViewProvider.class.getClassLoader(), new Class<?>[] { WebViewProvider.class },
                                new InvocationHandler() {
                                    @Override
                                    public Object invoke(Object proxy, Method method, Object[] args)
                                            throws Throwable {
                                        // Only postUrl is recorded, with args[0] as the address
                                        // and args[1] as the form bytes, the order fetch reads
                                        // them in.
                                        if (method.getName().equals("postUrl")) {
                                            posted[0] = args[0];
                                            posted[1] = args[1];
                                        }
                                        // Each call, postUrl included, still reaches the original
                                        // provider with its own arguments.
                                        return method.invoke(provider, args);
                                    }
                                }));
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        return posted;
    }

    /** What the gateway answers to the form the web view posted. */
    private static String fetch(Object[] posted) throws Exception {
        // The post is repeated outside the web view: same address, a form content type, and the
        // recorded bytes as the body.
        HttpURLConnection connection = (HttpURLConnection) new URL((String) posted[0]).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write((byte[]) posted[1]);
        out.close();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, which ends the loop; the collected bytes are
        // then decoded as UTF-8.
        while ((n = in.read(buf)) > 0) {
            page.write(buf, 0, n);
        }
        in.close();
        return new String(page.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void supportAndAboutShowTheGatewayPageForThisTerminal() throws Exception {
        MainActivity main = startMain();
        // The terminal name stored at login must come back in the page, which shows the gateway
        // tied the post to this device.
        String terminal = LoginUtils.getTerminalName(main);
        String[] pages = { "Technical support", "About" };
        MainActivity.DRAWER_ITEM[] items = { MainActivity.DRAWER_ITEM.tech_support, MainActivity.DRAWER_ITEM.about };
        for (int i = 0; i < items.length; i++) {
            // A new recorder is installed before each click, so each round checks only its own
            // post.
            Object[] posted = recordPosts(main);
            // The enum ordinal doubles as the drawer row position.
            clickDrawerItem(main, items[i].ordinal());
            ViewGroup frame = (ViewGroup) main.findViewById(R.id.frame_container);
            assertTrue(main.isAnyDrawerFragmentOpen());
            assertTrue(frame.findViewById(R.id.webview).isShown());
            assertNotNull("nothing posted", posted[0]);
            String page = fetch(posted);
            assertTrue(page, page.contains(pages[i]));
            assertTrue("the gateway did not know the user: " + page, page.contains(terminal));

            // Back closes the drawer fragment and leaves the frame with no children, so the next
            // round starts from an empty frame.
            main.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertFalse(main.isAnyDrawerFragmentOpen());
            assertEquals(0, frame.getChildCount());
        }
    }

    @Test
    public void gatewayPageIsBuiltAgainWhenTheSystemRestoresMain() throws Exception {
        MainActivity main = startMain();
        clickDrawerItem(main, MainActivity.DRAWER_ITEM.tech_support.ordinal());
        Bundle saved = new Bundle();
        // State is saved while the page is open, and a new controller is created from that bundle.
        controller.saveInstanceState(saved);
        // the process was ended in the background; the system builds the screen again from what it saved
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).create(saved);
        // The recorder goes in after create, once the frame exists, and before the rest of the
        // lifecycle runs on the next line, which is when the rebuilt page posts.
        Object[] posted = recordPosts(restored.get());
        restored.start().restoreInstanceState(saved).postCreate(saved).resume().visible();
        ShadowLooper.idleMainLooper();
        assertTrue(restored.get().findViewById(R.id.webview).isShown());
        assertTrue(fetch(posted).contains("Technical support"));
    }

    @Test
    public void howItWorksShowsFiveScreensAndFinishOpensMain() throws Exception {
        MainActivity main = startMain();
        clickDrawerItem(main, MainActivity.DRAWER_ITEM.how_it_works.ordinal());
        // Screens.next gives the activity started from main; the demo runs as a separate activity.
        Activity demo = Screens.next(main);
        assertTrue(demo instanceof DemoScreensActivity);
        ViewPager pager = (ViewPager) demo.findViewById(R.id.pager);
        final ImageView image = (ImageView) demo.findViewById(R.id.image);
        String[] titles = demo.getResources().getStringArray(R.array.demo_activity_title_list);
        int[] indexes = { R.drawable.demo_screen_index_1, R.drawable.demo_screen_index_2,
                R.drawable.demo_screen_index_3, R.drawable.demo_screen_index_4, R.drawable.demo_screen_index_5 };
        assertEquals(5, pager.getAdapter().getCount());
        // On each of the five pages the title comes from the string array and the index image's
        // resource id is compared with that page's drawable.
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(i);
            ShadowLooper.idleMainLooper();
            assertTrue(Screens.visibleTexts(demo).contains(titles[i]));
            assertEquals(indexes[i], shadowOf(((ImageView) demo.findViewById(R.id.image_index)).getDrawable())
                    .getCreatedFromResId());
            // Each page's animation loads in the background; the next page waits for it, so no load is cancelled.
            TestGateway.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return image.getDrawable() != null;
                }
            });
        }
        // dragged back past the middle: the page's animation shows while the finger is still down
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moves run from x = 20 in steps of 20 up to three quarters of the width, so the finger
        // travels right and drags toward the previous page.
        for (int x = 20; x <= pager.getWidth() * 3 / 4; x += 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // This wait comes before ACTION_UP, so the image has to load during the drag itself.
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, pager.getWidth() * 3 / 4, y, 0));
        // One second of idle lets the pager's settling scroll end before the page is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the loop the pager stands on index 4, the last page; dragging back three quarters
        // of a width leaves it on index 3.
        assertEquals(3, pager.getCurrentItem());
        demo.findViewById(R.id.finish_btn).performClick();
        assertTrue(demo.isFinishing());
        // finish_btn closes the demo and starts MainActivity again.
        assertTrue(Screens.next(demo) instanceof MainActivity);
    }

    @Test
    public void chosenLanguageAppliesAndIsKeptAtTheNextStart() throws Exception {
        MainActivity main = startMain();
        // The logout row's position is taken before the language changes, and the same position is
        // read after it.
        int logout = MainActivity.DRAWER_ITEM.fdx_logout.ordinal();
        clickDrawerItem(main, MainActivity.DRAWER_ITEM.login.ordinal());
        ((Spinner) main.findViewById(R.id.language_spinner)).setSelection(0); // Hebrew
        ShadowLooper.idleMainLooper();
        ((MyDialog) ShadowDialog.getLatestDialog()).getOkButton().performClick();
        ShadowLooper.idleMainLooper();

        // The reference held since startMain belongs to the replaced instance, so the controller
        // is asked for the current one.
        main = controller.get(); // recreated
        assertEquals("התנתקות", drawerTitle(main, logout));
        // The chosen language also switches the layout direction to right-to-left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getResources().getConfiguration().getLayoutDirection());

        // the next start: a new process (no crash handler yet) on the device's own language
        RuntimeEnvironment.setQualifiers("en-rUS");
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Calling onCreate again runs the application's start-up as a new process would, here with
        // no default handler installed.
        RuntimeEnvironment.getApplication().onCreate();
        // With the login still held, the splash screen leads on to MainActivity.
        Activity next = Screens.next(Robolectric.buildActivity(SplashScreen.class).setup().get());
        assertTrue(next instanceof MainActivity);
        assertEquals("התנתקות", drawerTitle(next, logout));
        assertEquals(View.LAYOUT_DIRECTION_RTL, next.getResources().getConfiguration().getLayoutDirection());
    }

    @Test
    public void logoutAsksThenOpensCourierLoginAndKeepsTheRegistration() throws Exception {
        MainActivity main = startMain();
        clickDrawerItem(main, MainActivity.DRAWER_ITEM.fdx_logout.ordinal());
        // The confirmation is the latest MyDialog, and its message must be the logout text from
        // resources.
        MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.fedex_dialog_msg_logout),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.getOkButton().performClick();
        assertTrue(Screens.next(main) instanceof FedexLoginActivity);
        assertTrue(main.isFinishing());
        // Logout clears only the last login; the registration stays, so isSignedIn is still true.
        assertNull(LoginUtils.getLastLogin(main));
        assertTrue(LoginUtils.isSignedIn(main));
    }

    @Test
    public void aRebuiltDrawerReplacesTheOldOne() throws Exception {
        MainActivity main = startMain();
        // refreshDrawer builds the drawer again; after idling, exactly one Drawer fragment must be
        // in the fragment manager.
        main.refreshDrawer();
        ShadowLooper.idleMainLooper();
        int drawers = 0;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            drawers += fragment instanceof Drawer ? 1 : 0;
        }
        assertEquals(1, drawers);
    }

    /** OK or Cancel before the auto-dismiss delay: the timer neither closes the dialog shown again nor runs later. */
    @Test
    public void dialogClosedBeforeItsAutoDismissStaysDone() throws Exception {
        MainActivity main = startMain();
        final int[] autoDismissed = new int[1];
        // The callback counts auto-dismiss runs, returns true and does nothing else.
        MyDialog dialog = MyDialog.create(main, 0, 0).setAutoDismiss(true, 2, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                autoDismissed[0]++;
                return true;
            }
        });
        dialog.show();
        // Timeline: shown at 0, OK at 1 s, shown again, then 1.5 s more reaches 2.5 s; a timer
        // kept from the first show with a 2 s delay would come due in that span, so the dialog
        // still showing means it was dropped, and after Cancel 3 s of idle show no timer runs
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getOkButton().performClick();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(dialog.isShowing());
        dialog.getCancelButton().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, autoDismissed[0]);
    }

    /**
     * Sets the shadow connectivity manager's active network, sends the connectivity broadcast with
     * EXTRA_NO_CONNECTIVITY true only for null, then idles so receivers run.
     */
    private static void setConnected(NetworkInfo network) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, network == null));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void offlineWarningShowsWhileTheNetworkIsDown() throws Exception {
        MainActivity main = startMain();
        View warning = main.findViewById(R.id.warning);
        assertEquals(View.GONE, warning.getVisibility());
        // The network present at start is kept so it can be restored later.
        NetworkInfo network = ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();

        setConnected(null);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // A login activity built while offline shows its warning at once, and both warnings clear
        // on the same broadcast.
        Activity login = Robolectric.buildActivity(FedexLoginActivity.class).setup().get();
        View loginWarning = login.findViewById(R.id.warning);
        assertEquals(View.VISIBLE, loginWarning.getVisibility());

        setConnected(network);
        assertEquals(View.GONE, warning.getVisibility());
        assertEquals(View.GONE, loginWarning.getVisibility());
    }

    /**
     * The exception escapes a fresh thread and reaches the default uncaught exception handler;
     * join makes the test wait until that handler has run.
     */
    private static void crashOnAThread(final String message) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        });
        thread.start();
        thread.join();
    }

    @Test
    public void crashRestartsAtSplashAndMainShowsTheReason() throws Exception {
        startMain();
        Application application = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));

        crashOnAThread("android.content.res.Resources$NotFoundException: x"); // not restarted
        assertNull(alarms.peekNextScheduledAlarm());

        crashOnAThread("reader went away");
        // A message without the resources exception does schedule a restart alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no restart scheduled", alarm);
        // The alarm is due 10000 ms after the current elapsed real time; the equality relies on
        // the clock not moving between the crash and this line.
        assertEquals(SystemClock.elapsedRealtime() + 10000L, alarm.triggerAtTime);
        // Firing the alarm starts an activity from the application context, and that activity must
        // be the splash screen.
        alarms.fireAlarm(alarm);
        Intent restart = shadowOf(application).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());

        // The splash screen is built with the restart intent, and the crash message must then show
        // in a dialog over MainActivity.
        Activity next = Screens.next(Robolectric.buildActivity(SplashScreen.class, restart).setup().get());
        assertTrue(next instanceof MainActivity);
        MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains("reader went away"));
    }
}
