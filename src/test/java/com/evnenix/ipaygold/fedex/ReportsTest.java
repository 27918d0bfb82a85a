/*
 * Robolectric tests of MainActivity's REPORTS page. The @Before method logs in, records four deals
 * through NetworkUtilities.pay, sends a signature for one of them, then opens the reports menu and
 * waits for the statistics list to fill. Each test switches tabs with tab, finds a pager page by
 * its view class with page, and reads the visible text of rows with the recursive texts helper.
 * Asynchronous replies are awaited by polling conditions through TestGateway.waitFor, and the main
 * looper is idled explicitly after clicks. One test swaps in ShadowPostingWebView to capture the
 * invoice page's posted form and replays it with HttpURLConnection.
 */
package com.evnenix.ipaygold.fedex;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.activities.MainActivity;
import com.evnenix.ipaygold.fedex.activities.MyApplication;
import com.evnenix.ipaygold.fedex.activities.WebInvoiceActivity;
import com.evnenix.ipaygold.fedex.fragments.ReportsFragment;
import com.evnenix.ipaygold.fedex.listitems.CashTransactionItem;
import com.evnenix.ipaygold.fedex.listitems.ClientItem;
import com.evnenix.ipaygold.fedex.listitems.CreditTransactionItem;
import com.evnenix.ipaygold.fedex.listitems.SummaryItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionItem;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.readerutils.CardObject;
import com.evnenix.ipaygold.fedex.screens.DealsScreen;
import com.evnenix.ipaygold.fedex.screens.InvoicesScreen;
import com.evnenix.ipaygold.fedex.screens.StatisticsScreen;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.BarView;
import com.evnenix.ipaygold.fedex.views.GraphView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The REPORTS page against the stand-in gateway, with four deals recorded through the app's own payment request:
 * cash 100 (Dana Levi), card 80 signed (Avi Cohen), card 45.90 not yet signed (Avi Cohen), and a declined card
 * (Moshe Mizrahi). The lists show them newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    @Rule
    public final TestRule leftoverRequests = TestGateway.endingLeftoverRequests();

    private Context context;
    private MainActivity activity;

    @Before
    public void recordDealsAndOpenReports() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Runs before any deal is sent, so that the deals and the date checks fall on the same
        // day.
        clearOfMidnight();
        TestGateway.logIn(context);
        pay(new CashTransactionItem(new ClientItem("Dana Levi", "012345674", null), TransactionItem.COIN_TYPE.NIS,
                100, "cash", null));
        // The TransId in pay's reply names the deal the signature is sent for.
        String signedDeal = (String) pay(card("4580000000000000", "Avi Cohen", 80)).get("TransId");
        pay(card("4580000000000000", "Avi Cohen", 45.90));
        // The fourth deal uses a different card number and is the declined one the class comment
        // lists.
        pay(card("4580000000000001", "Moshe Mizrahi", 20));
        // Stays null until the listener fires, which is what the wait below checks for.
        final Boolean[] signed = new Boolean[1];
        // A blank 60×20 bitmap is enough to serve as the signature image.
        NetworkUtilities.getInstance(context).sendSignature(Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888),
                signedDeal, "", null, new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        signed[0] = response;
                    }
                });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signed[0] != null;
            }
        });

        // The activity is built only after every deal and the signature are recorded, so the first
        // report load already includes them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        selectMenuItem(R.id.menu_reports);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) page(StatisticsScreen.class).findViewById(R.id.list)).getChildCount() > 0;
            }
        });
    }

    @Test
    public void statisticsTabShowsSalesPerDayAndSummaries() {
        // The statistics page is pager item 2, the one shown when REPORTS opens.
        assertEquals(2, ((ViewPager) reports().getView().findViewById(R.id.pager)).getCurrentItem());
        GraphView graph = (GraphView) page(StatisticsScreen.class).findViewById(R.id.graph);
        assertEquals(6, graph.getChildCount());
        // Today's bar (the approved 100 + 80 + 45.90) comes first and is the tallest; the other days had no sales.
        BarView today = (BarView) graph.getChildAt(0);
        // Today's total is 100 + 80 + 45.90 = 225.9. The declined deal adds nothing.
        assertEquals(list(Utilities.formatAmount(225.9, -1, 0), Utilities.formatDate(new Date(), "dd/MM")),
                texts(today));
        // Only the first text of the second bar is compared; it reads 0.
        assertEquals(list("0"), texts(graph.getChildAt(1)).subList(0, 1));
        assertTrue(today.findViewById(R.id.bar).getLayoutParams().height
                > graph.getChildAt(1).findViewById(R.id.bar).getLayoutParams().height);
        ListView summaries = (ListView) page(StatisticsScreen.class).findViewById(R.id.list);
        // The first summary row has three visible texts: the label, the amount, and an empty one.
        assertEquals(list("Today", "₪225.90", ""), texts(summaries.getChildAt(0)));
    }

    /** A summary entry without its deal count, or with a blank one, counts no deals. */
    @Test
    public void summaryWithoutADealCountCountsNone() {
        // Both null and an empty string must give a quantity of 0, while the sales amount is still
        // formatted from coin code 1 as shekels.
        for (String count : new String[] { null, "" }) {
            Map<String, String> entry = new HashMap<String, String>();
            entry.put(SummaryItem.KEY_TOTAL_SALES, "225.90");
            entry.put(SummaryItem.KEY_COIN_CODE, "1");
            entry.put(SummaryItem.KEY_TRANSACTION_QUANTITY, count);
            Map<String, Object> summary = new HashMap<String, Object>();
            summary.put("text", "Today");
            // sumArray holds one entry per currency; here there is only one.
            summary.put("sumArray", Collections.singletonList(entry));
            SummaryItem item = new SummaryItem(summary);
            assertEquals(0, item.getTrasactionQuantity());
            assertEquals("₪225.90", item.getMainFormattedSales());
        }
    }

    @Test
    public void dealsTabListsDealsByDayAndPullToRefreshReloadsIt() throws Exception {
        tab(1);
        final ListView deals = (ListView) page(DealsScreen.class).findViewById(R.id.list);
        // Row 0 is the day's date header. The deals follow newest first: the declined one, 45.90,
        // 80, then the cash 100.
        assertEquals(list(Utilities.formatDate(new Date(), "dd/MM/yy")), texts(deals.getChildAt(0)));
        assertEquals("Moshe Mizrahi", texts(deals.getChildAt(1)).get(1));
        assertTrue(texts(deals.getChildAt(1)).contains("(33)"));
        assertEquals("₪45.90", texts(deals.getChildAt(2)).get(0));
        assertEquals("Dana Levi", texts(deals.getChildAt(4)).get(1));
        // A tap on the date header opens nothing.
        deals.performItemClick(deals.getChildAt(0), 0, 0);
        assertEquals(View.GONE, reports().getView().findViewById(R.id.deal_details_screen).getVisibility());

        // A new deal shows once the list is pulled down at its top.
        pay(new CashTransactionItem(new ClientItem("Dana Levi", "012345674", null), TransactionItem.COIN_TYPE.NIS,
                30, "", null));
        assertEquals(6, deals.getAdapter().getCount());
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) reports().getView().findViewById(R.id.swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        // A synthetic drag: down at y 10, moves every 30 px down to 350 with rising timestamps,
        // then up. The drag is long enough for the layout to start refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 350; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 350, 0));
        assertTrue(swipe.isRefreshing());
        // The layout calls its listener when the spinner's animation ends, which needs drawn frames.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the extra row (6 + 1 = 7) and the spinner to stop, so the list
                // has been rebuilt.
                return deals.getAdapter().getCount() == 7 && !swipe.isRefreshing();
            }
        });
        // Newest first, the 30 deal takes row 1, right under the date header.
        assertEquals("₪30.00", texts(deals.getChildAt(1)).get(0));
    }

    @Test
    public void invoicesTabListsApprovedDealsWithTheirNumbers() throws Exception {
        tab(0);
        ListView invoices = (ListView) page(InvoicesScreen.class).findViewById(R.id.list);
        // Header, three approved deals and the footer make 5; the declined deal gets no invoice.
        assertEquals(5, invoices.getAdapter().getCount());
        assertEquals(list(Utilities.formatDate(new Date(), "dd/MM/yy")), texts(invoices.getChildAt(0)));
        // Invoice numbers run 1001 to 1003 in the order the approved deals were paid, and the list
        // shows them newest first.
        assertEquals(list("₪45.90", "Avi Cohen", "1003"), texts(invoices.getChildAt(1)));
        assertEquals(list("₪80.00", "Avi Cohen", "1002"), texts(invoices.getChildAt(2)));
        assertEquals(list("₪100.00", "Dana Levi", "1001"), texts(invoices.getChildAt(3)));
    }

    @Test
    public void dealDetailsShowTheDealAndItsSignatureAndBackClosesThem() throws Exception {
        tab(1);
        // The page is in view (and shows progress) once the pager's scroll to it ends, on a drawn frame.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // A canvas over a bitmap the size of the window gives the view tree one real draw pass.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        ListView deals = (ListView) page(DealsScreen.class).findViewById(R.id.list);
        final View details = reports().getView().findViewById(R.id.deal_details_screen);
        final View signature = details.findViewById(R.id.signature);
        // Row 3 is the signed 80 card deal.
        deals.performItemClick(deals.getChildAt(3), 3, 3);
        assertEquals(View.VISIBLE, details.getVisibility());
        // The share item is hidden while the details are open, and back brings it back.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.share).isVisible());
        // The signature view turns visible only once the deal details and the signature image have
        // arrived.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signature.getVisibility() == View.VISIBLE;
            }
        });
        List<String> shown = texts(details);
        // The card shows only its last four digits after the mask.
        assertTrue(shown.containsAll(list("Deal details", "₪80.00", "Deal number", "100002", "Payment details",
                "**** 0000", "Items", "Signature")));

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, details.getVisibility());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.share).isVisible());

        // Back before the details arrive takes the progress away; the deal opened again is fetched again.
        deals.performItemClick(deals.getChildAt(4), 4, 4);
        // The latest dialog is the progress shown for the pending details.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());

        // A cash deal has no signature to show.
        deals.performItemClick(deals.getChildAt(4), 4, 4);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(details).contains("100001");
            }
        });
        // The cash deal's details are in (its number 100001 shows), yet the signature view stays
        // gone.
        assertEquals(View.GONE, signature.getVisibility());
        assertFalse(texts(details).contains("Signature"));
    }

    /** Robolectric's web view loads nothing and keeps no post: this one keeps the address and the form posted. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * The arguments of the last postUrl call, left null if the page never posts.
         */
        String postedUrl;
        byte[] postedForm;

        /**
         * Replaces WebView.postUrl under this shadow, so nothing loads and only the arguments are
         * kept.
         */
        @Implementation
        protected void postUrl(String url, byte[] form) {
            postedUrl = url;
            postedForm = form;
        }
    }

    /** The invoice page gets the user and password in a posted form, kept out of its address. */
    @Test
    @Config(shadows = ShadowPostingWebView.class)
    public void anInvoiceOpensItsPageAndSharesItsPdf() throws Exception {
        tab(0);
        ListView invoices = (ListView) page(InvoicesScreen.class).findViewById(R.id.list);
        // Row 2 is the signed 80 deal, invoice 1002.
        invoices.performItemClick(invoices.getChildAt(2), 2, 2);
        final Activity web = Screens.next(activity);
        assertTrue(web instanceof WebInvoiceActivity);
        WebView page = (WebView) web.findViewById(R.id.webview);
        // Shadow.extract returns the shadow instance attached to this WebView.
        ShadowPostingWebView posted = Shadow.extract(page);
        String url = posted.postedUrl;
        // The address goes in the failure message, so a failing run shows what was posted to.
        assertFalse(url, url.contains("Pass="));
        // Replays the page's post: writing the captured form body to a connection with output
        // enabled sends it as a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(posted.postedForm);
        assertEquals(200, connection.getResponseCode());
        assertTrue(read(connection.getInputStream()).contains("Tax invoice / receipt no. 1002"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Calls the activity's own WebViewClient as a finished load would, which must dismiss the
        // progress dialog.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertFalse(progress.isShowing());

        web.findViewById(R.id.share).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The share runs asynchronously, so the test polls until an activity has been
                // started.
                return shadowOf(web).peekNextStartedActivity() != null;
            }
        });
        // The started intent is a chooser, and the e-mail intent is its EXTRA_INTENT.
        Intent email = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("Invoice no. 1002 for Avi Cohen", email.getStringExtra(Intent.EXTRA_SUBJECT));
        File pdf = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("invoice_1002.pdf", pdf.getName());
        // ISO-8859-1 maps each byte to one character, so the binary file decodes without loss and
        // its %PDF header can be checked.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // The card deal that was not signed yet has no PDF to share.
        invoices.performItemClick(invoices.getChildAt(1), 1, 1);
        Activity unsigned = Screens.next(activity);
        unsigned.findViewById(R.id.share).performClick();
        ShadowLooper.idleMainLooper();
        // Sharing it shows the not-signed message instead of starting any activity.
        assertEquals(context.getString(R.string.dialog_msg_invoice_pdf_not_signed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertNull(shadowOf(unsigned).getNextStartedActivity());
    }

    @Test
    public void shareExportsTheReportOfAPickedMonthByEmail() throws Exception {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the current month's index is passed as the picker
        // expects.
        Intent email = export(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        assertEquals("Report: Statistics", email.getStringExtra(Intent.EXTRA_SUBJECT));
        File csv = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The file name adds 1 to the month and does not pad it. For example, month index 2 gives
        // a name ending in -3.csv.
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + ".csv", csv.getName());
        // One row for today: currency 1, 3 approved deals, total 225.90.
        assertEquals("Date,Currency,Deals,Total\r\n" + Utilities.formatDate(new Date(), "yyyy-MM-dd") + ",1,3,225.90",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).trim());

        // From the deals tab, the month before: the deals report, empty.
        tab(1);
        // Calendar.add rolls the year back when the month moves back from January.
        now.add(Calendar.MONTH, -1);
        email = export(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        assertEquals("Report: Deals", email.getStringExtra(Intent.EXTRA_SUBJECT));
        csv = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).trim().startsWith("Deal,"));
        // Only the header line remains, because no deal was recorded in the previous month.
        assertEquals(1, Files.readAllLines(csv.toPath()).size());
    }

    @Test
    public void aPaymentsRefreshUpdatesTheOpenReportPages() throws Exception {
        // A 30 deal recorded after the page is already open.
        pay(new CashTransactionItem(new ClientItem("Dana Levi", "012345674", null), TransactionItem.COIN_TYPE.NIS,
                30, "", null));
        // What the payment page does after a payment: reload the caches with no listener.
        MyApplication.getAllTransactions(context, null, true, false);
        MyApplication.getAllInvoices(context, null, true, false);
        MyApplication.getAllStatistics(context, null, true, false);
        final ListView summaries = (ListView) page(StatisticsScreen.class).findViewById(R.id.list);
        final ListView deals = (ListView) page(DealsScreen.class).findViewById(R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The totals become 225.90 + 30 = 255.90, and the deals count becomes 6 + 1 = 7,
                // without any pull or tab change.
                return texts(summaries.getChildAt(0)).contains("₪255.90") && deals.getAdapter().getCount() == 7;
            }
        });
        // The invoices page is built when its tab is chosen, from the reloaded cache.
        tab(0);
        // Header, four approved deals and the footer make 6.
        assertEquals(6, ((ListView) page(InvoicesScreen.class).findViewById(R.id.list)).getAdapter().getCount());
    }

    // ---------------------------------------------------------------------------------------------

    private static TransactionItem card(String number, String client, double sum) {
        // Two years ahead and taken modulo 100, then zero-padded. For example, a year ending in 99
        // gives "12/01".
        String expiry = String.format("12/%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100); // never expired
        return new CreditTransactionItem(new CardObject(number, expiry, "123"), TransactionItem.INSTALLMENT_TYPE.DEFAULT,
                1, false, "", new ClientItem(client, "", null), TransactionItem.COIN_TYPE.NIS, sum, "", null);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> pay(TransactionItem deal) throws Exception {
        // Stays null until the listener fires; the wait below polls for it.
        final Object[] reply = new Object[1];
        NetworkUtilities.getInstance(context).pay(deal, new Response.Listener<Map<String, Object>>() {
            @Override
            public void onResponse(Map<String, Object> response) {
                reply[0] = response;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        // The caller reads fields such as TransId from this reply map.
        return (Map<String, Object>) reply[0];
    }

    /** Share → month picker (no day field) → the picked month → the e-mail handed to the chooser. */
    private Intent export(int year, int month) throws Exception {
        // Share on the reports page opens the month picker as the latest dialog.
        selectMenuItem(R.id.share);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Looks up the platform's id for the picker's day field by name.
        int day = Resources.getSystem().getIdentifier("day", "id", "android");
        assertEquals(View.GONE, picker.getDatePicker().findViewById(day).getVisibility());
        // Day 1 is valid in every month, so only the year and month matter.
        picker.getDatePicker().updateDate(year, month, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        // Takes the started intent off the queue, so later peeks see only newer starts.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        return email;
    }

    private void selectMenuItem(int id) {
        // Delivers the item as the framework does for an options-menu pick, then runs the
        // main-thread tasks it posts.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Chooses the tab, then waits until the list of each page the pager holds shows its rows. */
    private void tab(int position) throws Exception {
        ((ViewGroup) reports().getView().findViewById(R.id.tabs)).getChildAt(position).performClick();
        // Lets the pager switch pages and build the chosen one before its lists are read.
        ShadowLooper.idleMainLooper();
        final ViewGroup pager = (ViewGroup) reports().getView().findViewById(R.id.pager);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.list);
                    // A list counts as loaded once it has more children than its footer views,
                    // that is, at least one real row.
                    if (list.getChildCount() <= list.getFooterViewsCount()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** The gateway dates the deals by its clock and the checks expect them today (this month): keep off midnight. */
    private static void clearOfMidnight() throws InterruptedException {
        // The next midnight: tomorrow's date with hour, minute and second set to zero.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long left = midnight.getTimeInMillis() - System.currentTimeMillis();
        // For example, with 30 s left it sleeps 31 s and resumes just past midnight; with a minute
        // or more left it does not wait.
        if (left < 60000) {
            Thread.sleep(left + 1000);
        }
    }

    private ReportsFragment reports() {
        // Returns the first ReportsFragment among the activity's support fragments, or null if
        // REPORTS is not open.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReportsFragment) {
                return (ReportsFragment) fragment;
            }
        }
        return null;
    }

    private View page(Class<? extends View> type) {
        // Screens.child picks the pager child of the given view type.
        return Screens.child((ViewGroup) reports().getView().findViewById(R.id.pager), type);
    }

    /**
     * All waits in this class share TestGateway's polling.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        TestGateway.waitFor(condition);
    }

    /**
     * List equality compares element by element, so these lists equal the ones texts returns.
     */
    private static List<String> list(String... texts) {
        List<String> list = new ArrayList<String>();
        for (String text : texts) {
            list.add(text);
        }
        return list;
    }

    /** The texts of the visible text views in and under the view. */
    private static List<String> texts(View view) {
        // A depth-first walk that adds a view's own text before its children's. A null or
        // non-visible view adds nothing, and neither does anything under it.
        List<String> texts = new ArrayList<String>();
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    private static String read(InputStream in) {
        // The \A delimiter makes the whole stream a single token; an empty stream gives "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
