/*
 * Robolectric tests that drive MainActivity's item and client pages, their add/edit screens, the
 * barcode scanner and the pick screens against the gateway reached through TestGateway and
 * NetworkUtilities. Each test logs in, opens a screen and compares what the list shows as "a|b|c"
 * strings built from every row's visible text views. Screens a test starts are fetched with
 * Screens.next, and their results are handed back to the parent by hand through returnResult.
 * Changes "from another device" are made with the app's own NetworkUtilities calls and awaited
 * through Reply before the UI is checked, and asynchronous work is waited on with
 * TestGateway.waitFor.
 */
package com.evnenix.ipaygold.fedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.activities.AddClientActivity;
import com.evnenix.ipaygold.fedex.activities.AddItemActivity;
import com.evnenix.ipaygold.fedex.activities.BarcodeActivity;
import com.evnenix.ipaygold.fedex.activities.MainActivity;
import com.evnenix.ipaygold.fedex.activities.SelectClientActivity;
import com.evnenix.ipaygold.fedex.activities.SelectItemActivity;
import com.evnenix.ipaygold.fedex.activities.SelectQuantityActivity;
import com.evnenix.ipaygold.fedex.activities.ViewPagerActivity.PAGER_FRAGMENT;
import com.evnenix.ipaygold.fedex.itemviews.BaseItemView;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.listitems.ClientItem;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.views.QrFrameView;
import com.evnenix.ipaygold.fedex.views.ScanQrScreen;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Items and clients: the pages of MainActivity, their add/edit screens, the barcode scanner, the pick screens. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * JUnit rule built by TestGateway, applied around every test in the class.
     */
    @Rule
    public final TestRule leftoverRequests = TestGateway.endingLeftoverRequests();

    // rows as shown (price|name|code, id|name)
    private static final String BOX = "12.50|Packing box|7290000000011";
    /**
     * Each constant is a row exactly as rows() renders it, so tests compare whole rows; the price
     * keeps two decimals and a thousands comma.
     */
    private static final String WRAP = "8.00|Bubble wrap|7290000000028";
    private static final String EXPRESS = "1,250.00|Express handling|7290000000035";
    private static final String DISCOUNT = "-3.50|Discount|7290000000042";
    private static final String DANA = "012345674|Dana Levi";
    private static final String AVI = "023456782|Avi Cohen";
    private static final String ISRAEL = "034567890|ישראל ישראלי";

    /**
     * Set by openPage and shared by the helpers a test calls after it; tests that start a pick
     * screen directly leave these unset.
     */
    private MainActivity main;
    private View page;
    private ListView list;

    /**
     * Logs in first so screens that talk to the gateway start authenticated; the returned
     * application context is used to build start intents.
     */
    private static Context loggedIn() throws Exception {
        TestGateway.logIn(RuntimeEnvironment.getApplication());
        return RuntimeEnvironment.getApplication();
    }

    /** Logged in on MainActivity, then ITEMS or CLIENTS from the options menu; waits for the list. */
    private void openPage(int menuId, PAGER_FRAGMENT tab, String... rows) throws Exception {
        loggedIn();
        // setup() takes the activity through create, start and resume, so its options menu exists
        // for menu() to read.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(menuId);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Fails early if the menu item did not switch the pager to the expected tab.
        assertEquals(tab.ordinal(), pager.getCurrentItem());
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", which
        // is the only handle to the page's view here.
        page = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + tab.ordinal()).getView();
        list = (ListView) page.findViewById(R.id.list);
        // The list fills from the gateway asynchronously, so the page is ready only once its rows
        // match.
        waitForRows(list, rows);
    }

    private void menu(int id) {
        Menu menu = shadowOf(main).getOptionsMenu();
        // Checking visibility first stops a test from selecting an item the user could not see in
        // the current mode.
        assertTrue(menu.findItem(id).isVisible());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        // Runs the work the selection posted to the main thread before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /** The visible texts of each shown row joined by '|', top down. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only BaseItemView children count, so any other child the list holds adds no entry.
            if (list.getChildAt(i) instanceof BaseItemView) {
                ViewGroup row = (ViewGroup) list.getChildAt(i);
                StringBuilder text = new StringBuilder();
                for (int c = 0; c < row.getChildCount(); c++) {
                    // Hidden cells are skipped, so a row's string changes with mode; for example a
                    // pick row adds its quantity between price and name.
                    if (row.getChildAt(c) instanceof TextView && row.getChildAt(c).getVisibility() == View.VISIBLE) {
                        text.append(text.length() > 0 ? "|" : "").append(((TextView) row.getChildAt(c)).getText());
                    }
                }
                rows.add(text.toString());
            }
        }
        return rows;
    }

    private static void waitForRows(final ListView list, final String... expected) throws Exception {
        try {
            // Polls until the shown rows equal the expected list in order, which also checks
            // sorting.
            TestGateway.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return rows(list).equals(Arrays.asList(expected));
                }
            });
        } catch (AssertionError e) {
            // If waitFor gives up with an AssertionError, this repeats the comparison so the
            // failure reports the expected and actual lists side by side.
            assertEquals(Arrays.asList(expected), rows(list));
        }
    }

    private static ViewGroup row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof BaseItemView
                    && Arrays.asList(rows(list).get(i).split("\\|")).contains(text)) {
                return (ViewGroup) list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    private static void clickRow(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        // Goes through the list's item-click path with the row's adapter position and id, as a tap
        // on the row would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static void deleteRow(ListView list, String text, int deleteChild) {
        // deleteChild is the position of the row's delete control among its children: 4 on item
        // rows and 2 on client rows in the tests below.
        View delete = row(list, text).getChildAt(deleteChild);
        // The control is shown only in delete mode, so this also checks that the mode is on.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ShadowLooper.idleMainLooper();
        // The delete asks for confirmation in a dialog; only its ok button sends the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String field(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void search(View page, String text) {
        ((EditText) ((ViewGroup) page.findViewById(R.id.search_submenu)).getChildAt(1)).setText(text);
    }

    /** Hands the finished child's result back to the parent, as the system does. */
    private static void returnResult(Activity parent, final Activity child) throws Exception {
        // The child must have called finish, and so set its result, before that result is read.
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return child.isFinishing();
            }
        });
        // The child's own start intent goes back with the result so the parent can match it to its
        // request.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The gateway's reply to a request made with the app's own calls (as another device would). */
    private static final class Reply<T> implements Response.Listener<T> {
        /**
         * Responses are kept in arrival order; await hands back only the first.
         */
        private final List<T> got = new ArrayList<T>();

        @Override
        public void onResponse(T response) {
            got.add(response);
        }

        /**
         * Blocks the test until the gateway has answered the request this listener was passed to.
         */
        T await() throws Exception {
            TestGateway.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !got.isEmpty();
                }
            });
            return got.get(0);
        }
    }

    /** The gateway's items (price|name|code) or clients (id|name|email|phone|address|city). */
    private List<String> gateway(boolean items) throws Exception {
        // Uses the app's own list calls, so the rows come from the gateway rather than from what
        // the screen shows.
        Reply<List<BaseItem>> reply = new Reply<List<BaseItem>>();
        if (items) {
            NetworkUtilities.getInstance(main).getItems(reply);
        } else {
            NetworkUtilities.getInstance(main).getClients(reply);
        }
        List<String> rows = new ArrayList<String>();
        for (BaseItem row : reply.await()) {
            if (items) {
                // Same price|name|code layout as the item constants, so a row from the screen can
                // be looked up here directly.
                rows.add(((ItemItem) row).getFormattedPrice() + "|" + row.getName() + "|" + row.getId());
            } else {
                ClientItem c = (ClientItem) row;
                rows.add(c.getId() + "|" + c.getName() + "|" + c.getEmail() + "|" + c.getPhone() + "|" + c.getAddress()
                        + "|" + c.getCity());
            }
        }
        return rows;
    }

    /** Pulls the list down. The layout calls its listener when the spinner animation ends on a drawn frame, which
     *  Robolectric does not draw, so the test calls that listener once the pull has set the spinner going. */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.findViewById(R.id.swipe_refresh_layout);
        // All events share one down time and use increasing event times, as a real drag has.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves from y 50 to 850 in steps of 100, nine moves in all, far past the distance that
        // sets the spinner going.
        for (int y = 50; y <= 850; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 850, 0));
        // Passes only if the drag was taken as a refresh pull.
        assertTrue(swipe.isRefreshing());
        // mListener is the layout's private refresh listener; calling it runs what the page does
        // on a finished pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Shows the scanner a camera frame (NV21, as the preview delivers it) holding a Code 128 barcode. */
    private static void showBarcode(Activity scanner, String code) {
        // ZXing builds the bar pattern for the requested 400 by 120 pixels; the matrix's own width
        // and height size the frame.
        BitMatrix matrix = new Code128Writer().encode(code, BarcodeFormat.CODE_128, 400, 120);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // NV21 holds a full-size luma plane followed by chroma at half the size, e.g. 400 by 120
        // gives 48000 luma bytes and 72000 in all.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Bars become black (0) and spaces white (255) in the luma plane the decoder
                // reads.
                frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        // 128 is the neutral chroma value, so the colour plane adds no tint to the grey image.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        Camera camera = Camera.open();
        Camera.Parameters size = camera.getParameters();
        // The preview size is set to the frame's size so the scanner view reads matching width and
        // height from the camera parameters.
        size.setPreviewSize(width, height);
        camera.setParameters(size);
        ((ZXingScannerView) scanner.findViewById(R.id.camera_view)).onPreviewFrame(frame, camera);
        // Decoding hands its result to the main thread; idling runs it so the scanner can finish.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void itemsPageListsSearchesSortsAndRefreshes() throws Exception {
        // The page starts in the gateway's order, with no sort applied.
        openPage(R.id.menu_itemlist, PAGER_FRAGMENT.ITEMS, BOX, WRAP, EXPRESS);
        // "bub" finds the bubble-wrap row although its name starts with a capital, so name search
        // ignores case.
        search(page, "bub");
        waitForRows(list, WRAP);
        // A full barcode filters by the code column as well as by name.
        search(page, "7290000000035");
        waitForRows(list, EXPRESS);
        search(page, "");
        waitForRows(list, BOX, WRAP, EXPRESS);

        // a header's first tap sorts high to low, the next low to high
        page.findViewById(R.id.header_price).performClick();
        waitForRows(list, EXPRESS, BOX, WRAP);
        page.findViewById(R.id.header_price).performClick();
        waitForRows(list, WRAP, BOX, EXPRESS);
        // The name header's first tap sorts names from high to low: P, then E, then B.
        page.findViewById(R.id.header_item_service).performClick();
        waitForRows(list, BOX, EXPRESS, WRAP);
        // Codes ending 35, 28 and 11 come out high to low on the first tap.
        page.findViewById(R.id.header_code).performClick();
        waitForRows(list, EXPRESS, WRAP, BOX);

        // another device adds an item; pulling the list down shows it
        Reply<Boolean> added = new Reply<Boolean>();
        // The item is added through the gateway directly, so the page knows nothing of it until a
        // refresh.
        NetworkUtilities.getInstance(main).addItem(new ItemItem("3", "Tape", "7290000000042", null), added);
        assertTrue(added.await());
        pullToRefresh();
        // After the refresh the rows return to the gateway's order, with the new item last, and
        // the earlier sort is not kept.
        waitForRows(list, BOX, WRAP, EXPRESS, "3.00|Tape|7290000000042");
    }

    @Test
    public void addItemThenEditIt() throws Exception {
        openPage(R.id.menu_itemlist, PAGER_FRAGMENT.ITEMS, BOX, WRAP, EXPRESS);
        // The add entry opens AddItemActivity as the next started screen.
        menu(R.id.add);
        Activity add = Screens.next(main);
        assertTrue(add instanceof AddItemActivity);

        // an empty name or price is refused on the screen
        type(add, R.id.code, "7290000000042");
        // With only a code typed, both the name and the price fields get an error and the screen
        // stays open.
        click(add, R.id.next);
        assertNotNull(((EditText) add.findViewById(R.id.name)).getError());
        assertNotNull(((EditText) add.findViewById(R.id.price)).getError());
        type(add, R.id.name, "Discount");
        click(add, R.id.next);
        // A name without a price is still refused.
        assertFalse(add.isFinishing());

        // a negative price is a discount line, shown in red
        type(add, R.id.price, "-3.5");
        click(add, R.id.next);
        // The screen finishes after saving, and its result is passed back so the page reloads.
        returnResult(main, add);
        // A new item is listed first, before the items it was loaded with.
        waitForRows(list, DISCOUNT, BOX, WRAP, EXPRESS);
        assertEquals(main.getResources().getColor(R.color.theme_red),
                ((TextView) row(list, "Discount").getChildAt(2)).getCurrentTextColor());
        // The gateway holds the new line with the same formatting the screen shows.
        assertTrue(gateway(true).contains(DISCOUNT));

        // tapping a row opens it for editing, filled in
        clickRow(list, "Packing box");
        Activity edit = Screens.next(main);
        // The edit screen shows the raw price, 12.5, and not the list's 12.50, and its title
        // switches to the update text.
        assertEquals(Arrays.asList("Packing box", "7290000000011", "12.5", edit.getString(R.string.additem_screen_title_update)),
                Arrays.asList(field(edit, R.id.name), field(edit, R.id.code), field(edit, R.id.price), field(edit, R.id.title)));
        type(edit, R.id.name, "Large box");
        type(edit, R.id.price, "15");
        click(edit, R.id.next);
        returnResult(main, edit);
        // The edited item keeps its code and its place in the list, while its name and price
        // change.
        waitForRows(list, DISCOUNT, "15.00|Large box|7290000000011", WRAP, EXPRESS);
        assertTrue(gateway(true).contains("15.00|Large box|7290000000011"));
    }

    @Test
    public void deleteItemInDeleteMode() throws Exception {
        openPage(R.id.menu_itemlist, PAGER_FRAGMENT.ITEMS, BOX, WRAP, EXPRESS);
        // Delete mode swaps the delete menu entry for the revert entry, which the next two asserts
        // check.
        menu(R.id.delete);
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.revert).isVisible());
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.delete).isVisible());
        // Child 4 of an item row is its delete control.
        deleteRow(list, "Bubble wrap", 4);
        waitForRows(list, BOX, EXPRESS);
        assertEquals("item deleted successfully", ShadowToast.getTextOfLatestToast());
        // Only the two items left remain on the gateway, in that order.
        assertEquals(Arrays.asList(BOX, EXPRESS), gateway(true));

        // an item the gateway cannot delete (another device did) stays listed
        Reply<Boolean> gone = new Reply<Boolean>();
        // Removing the item on the gateway first means the screen's own delete will be refused.
        NetworkUtilities.getInstance(main).deleteItem("7290000000035", gone);
        assertTrue(gone.await());
        deleteRow(list, "Express handling", 4);
        // The failure toast comes only after the gateway answers, so the test waits for it rather
        // than reading the last toast at once.
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "item deletion failed".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The refused delete leaves the row in place.
        waitForRows(list, BOX, EXPRESS);

        menu(R.id.revert);
        // Leaving delete mode hides the delete control on every row again.
        assertEquals(View.GONE, row(list, "Packing box").getChildAt(4).getVisibility());
    }

    @Test
    public void scanFromItemsPageFiltersOrOffersToAdd() throws Exception {
        openPage(R.id.menu_itemlist, PAGER_FRAGMENT.ITEMS, BOX, WRAP, EXPRESS);
        page.findViewById(R.id.scan_btn).performClick();
        Activity scanner = Screens.next(main);
        assertTrue(scanner instanceof BarcodeActivity);
        // The scanned code matches one item, so the returned result filters the list down to that
        // row.
        showBarcode(scanner, "7290000000028");
        returnResult(main, scanner);
        waitForRows(list, WRAP);

        // a code no item has: the app offers to add it, with the code filled in
        page.findViewById(R.id.scan_btn).performClick();
        scanner = Screens.next(main);
        showBarcode(scanner, "7290000000097");
        returnResult(main, scanner);
        // An unknown code brings up a dialog; its ok button starts the add screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Activity add = Screens.next(main);
        assertTrue(add instanceof AddItemActivity);
        assertEquals("7290000000097", field(add, R.id.code));
        // Accepting the offer leaves the list unfiltered, all three items still shown.
        waitForRows(list, BOX, WRAP, EXPRESS);
    }

    @Test
    public void scanFromAddItemScreenFillsCodeAndScannerClosesAfter20s() throws Exception {
        openPage(R.id.menu_itemlist, PAGER_FRAGMENT.ITEMS, BOX, WRAP, EXPRESS);
        menu(R.id.add);
        Activity add = Screens.next(main);
        click(add, R.id.scan_btn);
        Activity scanner = Screens.next(add);
        // The scanner is not limited to digits; a Code 128 text code comes back as typed.
        showBarcode(scanner, "ABC-1234");
        returnResult(add, scanner);
        assertEquals("ABC-1234", field(add, R.id.code));

        click(add, R.id.scan_btn);
        scanner = Screens.next(add);
        // With no code seen, the scanner is still open at 19 seconds and finishes at 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(scanner.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scanner.isFinishing());
        // A timed-out scan reports cancel, so the code field keeps the value from the earlier
        // scan.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        returnResult(add, scanner);
        assertEquals("ABC-1234", field(add, R.id.code));
    }

    /** The QR scan screen, given the views its ids name, opens its camera as it inflates and draws its frame. */
    @Test
    public void qrScanScreenOpensItsCameraAsItInflatesAndDrawsItsFrame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScanQrScreen screen = new ScanQrScreen(activity);
        ZXingScannerView camera = new ZXingScannerView(activity, null);
        QrFrameView frame = new QrFrameView(activity);
        // One view per id in the ids array, in the same order, standing in for what the screen's
        // layout would give it.
        View[] views = { camera, new Button(activity), new Button(activity), new View(activity), new View(activity), frame };
        int[] ids = { R.id.camera_view, R.id.scan_btn, R.id.cancel_btn, R.id.top_frame, R.id.bottom_frame, R.id.frame };
        for (int i = 0; i < ids.length; i++) {
            views[i].setId(ids[i]);
            screen.addView(views[i]);
        }
        // onFinishInflate is protected and normally runs only when the layout inflates, so
        // reflection calls it here.
        ReflectionHelpers.callInstanceMethod(screen, "onFinishInflate");
        assertTrue(camera.isScanning());
        // The frame is laid out at 480 by 800 before drawing, so its border has a size to draw.
        frame.layout(0, 0, 480, 800);
        frame.drawViewFinderBorder(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void clientsPageListsSearchesSortsAndRefreshes() throws Exception {
        openPage(R.id.menu_clientlist, PAGER_FRAGMENT.CLIENTS, DANA, AVI, ISRAEL);
        // "lev" matches part of a surname, without regard to case.
        search(page, "lev");
        waitForRows(list, DANA);
        // part of an ID, as the hint says
        search(page, "0234");
        waitForRows(list, AVI);
        search(page, "");
        waitForRows(list, DANA, AVI, ISRAEL);

        // The ID header's first tap orders the IDs from high to low: 034…, 023…, 012….
        page.findViewById(R.id.header_id).performClick();
        waitForRows(list, ISRAEL, AVI, DANA);
        page.findViewById(R.id.header_name).performClick();
        waitForRows(list, ISRAEL, DANA, AVI);

        Reply<Boolean> added = new Reply<Boolean>();
        // Added on the gateway directly; the page shows it only after a refresh, as the last row.
        NetworkUtilities.getInstance(main).addClient(new ClientItem("Noa Bar", "045678908", null), added);
        assertTrue(added.await());
        pullToRefresh();
        waitForRows(list, DANA, AVI, ISRAEL, "045678908|Noa Bar");
    }

    @Test
    public void addClientThenEditItFromGatewayInfo() throws Exception {
        openPage(R.id.menu_clientlist, PAGER_FRAGMENT.CLIENTS, DANA, AVI, ISRAEL);
        menu(R.id.add);
        Activity add = Screens.next(main);
        assertTrue(add instanceof AddClientActivity);

        // first name, last name and id are needed
        type(add, R.id.lastname, "Bar");
        // With only a last name typed, both the first name and the ID get errors and the screen
        // stays open.
        click(add, R.id.next);
        assertNotNull(((EditText) add.findViewById(R.id.firstname)).getError());
        assertNotNull(((EditText) add.findViewById(R.id.id)).getError());
        assertFalse(add.isFinishing());

        type(add, R.id.firstname, "Noa");
        type(add, R.id.id, "045678908");
        type(add, R.id.email, "noa@example.com");
        type(add, R.id.phone, "053-4444444");
        type(add, R.id.address, "Allenby 3");
        type(add, R.id.city, "Haifa");
        click(add, R.id.next);
        returnResult(main, add);
        // The new client is listed first, its name shown as first name then last name.
        waitForRows(list, "045678908|Noa Bar", DANA, AVI, ISRAEL);
        // Every field typed on the screen reaches the gateway, in the
        // id|name|email|phone|address|city layout.
        assertTrue(gateway(false).contains("045678908|Noa Bar|noa@example.com|053-4444444|Allenby 3|Haifa"));

        // another device changed Avi's details: the edit screen shows the gateway's copy
        Reply<Boolean> changed = new Reply<Boolean>();
        // Adding with an ID the gateway already holds replaces that client's details, which is how
        // the other device's change is made here.
        NetworkUtilities.getInstance(main).addClient(
                new ClientItem("Avi Cohen", "023456782", "avi@cohen.example", "052-2222222", "Jaffa 7", "Jerusalem"),
                changed);
        assertTrue(changed.await());
        clickRow(list, "Avi Cohen");
        final Activity edit = Screens.next(main);
        // The edit screen loads the client from the gateway after it opens, so the test waits for
        // a field only the gateway copy has.
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field(edit, R.id.address).equals("Jaffa 7");
            }
        });
        // The stored full name is split into first and last name fields.
        assertEquals(Arrays.asList("023456782", "Avi", "Cohen", "avi@cohen.example", "052-2222222", "Jerusalem",
                edit.getString(R.string.addclient_screen_title_update)),
                Arrays.asList(field(edit, R.id.id), field(edit, R.id.firstname), field(edit, R.id.lastname),
                        field(edit, R.id.email), field(edit, R.id.phone), field(edit, R.id.city), field(edit, R.id.title)));
        type(edit, R.id.city, "Eilat");
        click(edit, R.id.next);
        returnResult(main, edit);
        // Only the city was edited; the other fields saved are the gateway's, not the row's
        // shorter ones.
        assertTrue(gateway(false).contains("023456782|Avi Cohen|avi@cohen.example|052-2222222|Jaffa 7|Eilat"));
    }

    @Test
    public void deleteClientInDeleteMode() throws Exception {
        openPage(R.id.menu_clientlist, PAGER_FRAGMENT.CLIENTS, DANA, AVI, ISRAEL);
        menu(R.id.delete);
        // Child 2 of a client row is its delete control.
        deleteRow(list, "Avi Cohen", 2);
        waitForRows(list, DANA, ISRAEL);
        assertEquals("client deleted successfully", ShadowToast.getTextOfLatestToast());
        // Checks the whole reply for the ID, so no entry of the deleted client remains anywhere.
        assertFalse(gateway(false).toString().contains("023456782"));
    }

    @Test
    public void pickClient() throws Exception {
        Activity pick = Robolectric.buildActivity(SelectClientActivity.class,
                new Intent(loggedIn(), SelectClientActivity.class)).setup().get();
        ListView clients = (ListView) pick.findViewById(R.id.list);
        waitForRows(clients, DANA, AVI, ISRAEL);
        clickRow(clients, "Avi Cohen");
        // A single tap picks the client and closes the screen at once.
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        JSONObject client = new JSONObject(shadowOf(pick).getResultIntent()
                .getStringExtra(SelectClientActivity.SELECT_CLIENT_EXTRA_CLIENT));
        assertEquals("023456782|Avi Cohen", client.getString("id") + "|" + client.getString("name"));
    }

    /**
     * Tapping a row opens a dialog with a number picker for the quantity and a field for the unit
     * price.
     */
    private static void chooseQuantity(ListView list, String name, int quantity, String price) {
        clickRow(list, name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(quantity);
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(price);
        dialog.findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickItemsWithQuantityAndPrice() throws Exception {
        // The coin code extra is passed as the screen requires, with the value the test uses
        // throughout.
        Intent start = new Intent(loggedIn(), SelectItemActivity.class)
                .putExtra(SelectItemActivity.SELECT_ITEM_EXTRA_COIN_CODE, "1");
        Activity pick = Robolectric.buildActivity(SelectItemActivity.class, start).setup().get();
        ListView items = (ListView) pick.findViewById(R.id.list);
        // Pick rows show the quantity, 0 at first, between price and name.
        waitForRows(items, "12.50|0|Packing box|7290000000011", "8.00|0|Bubble wrap|7290000000028",
                "1,250.00|0|Express handling|7290000000035");

        chooseQuantity(items, "Packing box", 2, "12.5");
        assertEquals("12.50|2|Packing box|7290000000011", rows(items).get(0));
        // Two at 12.5 make 25.00, shown with the currency sign.
        assertEquals("\u20AA25.00", field(pick, R.id.total_amount));
        assertEquals(pick.getString(R.string.selectitem_quantity_text_one), field(pick, R.id.total_quantity));
        // a cleared price keeps the line's price
        chooseQuantity(items, "Packing box", 2, "");
        assertEquals("\u20AA25.00", field(pick, R.id.total_amount));

        // a line at a negative unit price lowers the total; quantity 0 takes a line out again
        chooseQuantity(items, "Bubble wrap", 1, "-5");
        assertEquals("\u20AA20.00", field(pick, R.id.total_amount));
        // Setting quantity 0 drops the line, so the total goes back to 25.00.
        chooseQuantity(items, "Bubble wrap", 0, "-5");
        assertEquals("\u20AA25.00", field(pick, R.id.total_amount));

        // an item added from here can be picked at once; the chosen line keeps its quantity
        click(pick, R.id.add);
        Activity add = Screens.next(pick);
        type(add, R.id.name, "Tape");
        type(add, R.id.code, "7290000000042");
        type(add, R.id.price, "3");
        click(add, R.id.next);
        // Returning from the add screen reloads the list with the new item last, and the chosen
        // line keeps its quantity 2.
        returnResult(pick, add);
        waitForRows(items, "12.50|2|Packing box|7290000000011", "8.00|0|Bubble wrap|7290000000028",
                "1,250.00|0|Express handling|7290000000035", "3.00|0|Tape|7290000000042");

        click(pick, R.id.finish);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        JSONArray picked = new JSONArray(shadowOf(pick).getResultIntent()
                .getStringExtra(SelectItemActivity.SELECT_ITEM_EXTRA_LIST));
        // Lines at quantity 0 are left out, so only the first item is returned.
        assertEquals(1, picked.length());
        JSONObject line = picked.getJSONObject(0);
        // The returned line carries the item's code as its id, with the quantity and the price
        // chosen.
        assertEquals(Arrays.asList("7290000000011", 2, 12.5),
                Arrays.<Object>asList(line.getString("id"), line.getInt("quantity"), line.getDouble("price")));
    }

    @Test
    public void enterQuantity() throws Exception {
        // Needs no login, since this screen only collects a number.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SelectQuantityActivity.class)
                .putExtra(SelectQuantityActivity.SELECT_QUANTITY_EXTRA_ITEM_NAME, "Packing box");
        Activity quantity = Robolectric.buildActivity(SelectQuantityActivity.class, start).setup().get();
        // The title ends with the item's name in double quotes.
        assertTrue(field(quantity, R.id.title).endsWith("\"Packing box\""));
        // Spaces around the number are trimmed, so " 3 " comes back as "3".
        type(quantity, R.id.quantity, " 3 ");
        click(quantity, R.id.update);
        assertTrue(quantity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quantity).getResultCode());
        assertEquals("3", shadowOf(quantity).getResultIntent()
                .getStringExtra(SelectQuantityActivity.SELECT_QUANTITY_EXTRA_QUANTITY));

        // A fresh screen from the same intent; cancel finishes it with RESULT_CANCELED.
        quantity = Robolectric.buildActivity(SelectQuantityActivity.class, start).setup().get();
        click(quantity, R.id.cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(quantity).getResultCode());
    }
}
