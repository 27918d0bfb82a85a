/*
 * Takes a logged-in MainActivity through paying for waybills: the waybill page collects numbers,
 * Next asks the gateway for the sum and moves the pager to the payment page, and card, check or
 * cash payment leads on to the signature and invoice screens. startMain keeps the
 * ActivityController in main; page looks up pager fragments by tag, and next, payFor and payByCard
 * chain these steps for the tests. Started activities are taken from the shadow's queue and opened
 * by open, and what they return is fed back through returnResult. Waits poll through
 * TestGateway.waitFor, since gateway answers arrive off the main thread and land on the main
 * looper.
 */
package com.evnenix.ipaygold.fedex;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.evnenix.ipaygold.fedex.activities.InvoiceActivity;
import com.evnenix.ipaygold.fedex.activities.MainActivity;
import com.evnenix.ipaygold.fedex.activities.MyApplication;
import com.evnenix.ipaygold.fedex.activities.SignatureActivity;
import com.evnenix.ipaygold.fedex.activities.ViewPagerActivity.PAGER_FRAGMENT;
import com.evnenix.ipaygold.fedex.listitems.ClientItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionItem;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.screens.InvoicesScreen;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import gateway.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * The rule returned by TestGateway wraps each test in this class.
     */
    @Rule
    public final TestRule leftoverRequests = TestGateway.endingLeftoverRequests();

    /**
     * The last four digits, 0000, come back as the 4digit extra and on the invoice.
     */
    private static final String CARD = "4580000000000000";
    /**
     * Set by startMain; every helper that reads pages or started activities uses it, so startMain
     * must run first.
     */
    private ActivityController<MainActivity> main;

    /** MainActivity of a registered device with a courier logged in, on the FEDEX page. */
    private MainActivity startMain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestGateway.logIn(context);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    private View page(PAGER_FRAGMENT page) {
        // FragmentPagerAdapter tags its fragments "android:switcher:" + pager id + ":" + position,
        // and the enum ordinal is that position.
        Fragment fragment = main.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page.ordinal());
        // The lookup is null if the pager has not created that page yet, and getView then fails.
        return fragment.getView();
    }

    private int currentPage() {
        return ((ViewPager) main.get().findViewById(R.id.pager)).getCurrentItem();
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void click(View parent, int id) {
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails here.
        assertTrue(parent.findViewById(id).performClick());
    }

    /** Next on the FEDEX page reopens the singleTask MainActivity, which gets the intent in onNewIntent. */
    private void next() {
        click(page(PAGER_FRAGMENT.FEDEX), R.id.next);
        // getNextStartedActivity takes the intent off the queue, so later checks do not see it
        // again; it is then delivered to the same instance with newIntent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        main.newIntent(intent);
    }

    private void waitForPage(final PAGER_FRAGMENT page) throws Exception {
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pager's current index is compared with the enum ordinal.
                return currentPage() == page.ordinal();
            }
        });
    }

    /** Waits for a dialog shown after {@code before} and returns it. */
    private static Dialog waitForDialog(final Dialog before) throws Exception {
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                // The latest dialog must be a showing MyDialog other than before, because an older
                // dialog can still be the latest one.
                return latest instanceof MyDialog && latest != before && latest.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static Intent waitForStart(final Activity from) throws Exception {
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued for the get that follows the wait.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** FEDEX page → waybills added → Next → the PAYMENT page. */
    private View payFor(String... awbs) throws Exception {
        View awbPage = page(PAGER_FRAGMENT.FEDEX);
        for (String awb : awbs) {
            // Each number is typed and added in turn, reusing the one field.
            type(awbPage, R.id.awb, awb);
            click(awbPage, R.id.add_awb);
        }
        next();
        waitForPage(PAGER_FRAGMENT.PAYMENT);
        return page(PAGER_FRAGMENT.PAYMENT);
    }

    /** Pays the waybill by a typed card for the given client id; returns the intent of the screen that follows. */
    private Intent payByCard(String awb, String clientId) throws Exception {
        View payment = payFor(awb);
        click(payment, R.id.pay_by_credit);
        View credit = payment.findViewById(R.id.credit_screen);
        type(credit, R.id.card_number, CARD);
        type(credit, R.id.credit_validity, "12/39");
        type(credit, R.id.security_code, "123");
        type(credit, R.id.client_id, clientId);
        click(credit, R.id.make_deal);
        // The result is the next screen started from MainActivity once the deal is answered.
        return waitForStart(main.get());
    }

    /** Starts the activity of the intent as the system would, with its own copy of the intent. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The copy keeps changes made by the opened activity away from the caller's intent.
        Activity activity = Robolectric.buildActivity(type, new Intent(intent)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void draw(View pad) {
        // One stroke: down at (10, 10), a move to (60, 40), up at (90, 20), at event times 0, 10
        // and 20 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
    }

    /** What the pay screens hand back arrives at the PAYMENT page, as the system does once MainActivity resumes. */
    private void returnResult(Intent started, int resultCode) {
        // receiveResult hands the result to MainActivity as if the started screen had finished;
        // the idle lets the page react.
        shadowOf(main.get()).receiveResult(started, resultCode, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void sumToPayForTypedAndScannedWaybills() throws Exception {
        startMain();
        View awbPage = page(PAGER_FRAGMENT.FEDEX);
        type(awbPage, R.id.awb, "779400012345");
        click(awbPage, R.id.add_awb);
        type(awbPage, R.id.awb, "779400012347");
        click(awbPage, R.id.add_awb);
        // a keyboard-wedge scanner types its codes each ended with ';'
        type(awbPage, R.id.awb, "779400012346;779400012348;");
        ListView list = (ListView) awbPage.findViewById(R.id.awb_list);
        // Two numbers added with the button and two parsed from the scanned text make four rows.
        assertEquals(4, list.getAdapter().getCount());
        // 779400012347 is removed with its row's button
        ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(1).performClick();
        // Three rows remain for Next.
        assertEquals(3, list.getAdapter().getCount());

        next();
        waitForPage(PAGER_FRAGMENT.PAYMENT);
        View payment = page(PAGER_FRAGMENT.PAYMENT);
        // Name and sum come from the gateway's reply for the remaining waybills.
        assertEquals("Dana Levi", text(payment, R.id.customer_name));
        assertEquals("\u20AA200.50", text(payment, R.id.sum_to_pay));
        // the cancelled waybill is left out, with the server's word on it
        assertTrue(text(payment, R.id.awb_message).contains(":779400012348"));
    }

    @Test
    public void sumToPayByOrderNumberAndNothingPayable() throws Exception {
        startMain();
        View awbPage = page(PAGER_FRAGMENT.FEDEX);
        // Child 0 of this switch is the collect tab and child 1 the handoff tab, as the steps
        // below use them.
        ViewGroup tabs = (ViewGroup) awbPage.findViewById(R.id.handoff_switch);
        // handoff: Next without a waybill is refused
        click(awbPage, R.id.next);
        assertNotNull(((EditText) awbPage.findViewById(R.id.awb)).getError());
        // No queued intent means Next did not reach MainActivity.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // collect: Next without an order number is refused
        tabs.getChildAt(0).performClick();
        click(awbPage, R.id.next);
        assertNotNull(((EditText) awbPage.findViewById(R.id.ordernum)).getError());
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        type(awbPage, R.id.ordernum, "500100");
        next();
        waitForPage(PAGER_FRAGMENT.PAYMENT);
        assertEquals("Moshe Mizrahi", text(page(PAGER_FRAGMENT.PAYMENT), R.id.customer_name));
        assertEquals("\u20AA250.00", text(page(PAGER_FRAGMENT.PAYMENT), R.id.sum_to_pay));

        // a cancelled waybill: nothing to pay, the server's messages, and the FEDEX page cleared
        main.get().onBackPressed();
        waitForPage(PAGER_FRAGMENT.FEDEX);
        tabs.getChildAt(1).performClick();
        type(awbPage, R.id.awb, "779400012348");
        click(awbPage, R.id.add_awb);
        // The dialog showing before Next is kept so the wait can tell the new message from it.
        Dialog before = ShadowDialog.getLatestDialog();
        next();
        String message = text(waitForDialog(before).getWindow().getDecorView(), R.id.message);
        assertTrue(message, message.contains("Shipment cancelled"));
        assertTrue(message, message.contains(main.get().getString(R.string.fedex_awb_cant_pay)));
        // The pager stays on the waybill page and its list is emptied.
        assertEquals(PAGER_FRAGMENT.FEDEX.ordinal(), currentPage());
        assertEquals(0, ((ListView) awbPage.findViewById(R.id.awb_list)).getAdapter().getCount());
    }

    @Test
    public void sumToPayGivesUpOnASilentGateway() throws Exception {
        // The request is built only for its retry policy and is never sent; its other arguments
        // are null or empty because nothing else of it is used.
        Request<?> request = new MyVolleyRequests.FedexSendSumToPay(true, "", null,
                LoginUtils.getUser(RuntimeEnvironment.getApplication()), null, null);
        // each timeout posts the form again, until the retries run out and the error is shown
        int retries = 0;
        try {
            // The bound of 10 only caps the loop; retry throws once no attempts remain.
            while (retries < 10) {
                request.getRetryPolicy().retry(new TimeoutError());
                retries++;
            }
        } catch (VolleyError gaveUp) {
            // the third timeout ends it: attempts of 15, 60 and 240 s
        }
        // Trace: the first and second timeouts return and are counted, the third throws before
        // retries++, so the count is 2.
        assertEquals(2, retries);
    }

    @Test
    public void payByTypedCard() throws Exception {
        startMain();
        View payment = payFor("779400012345");
        click(payment, R.id.pay_by_credit);
        View credit = payment.findViewById(R.id.credit_screen);
        // Choosing card payment shows the credit form inside the payment page.
        assertEquals(View.VISIBLE, credit.getVisibility());

        // refused: no card number, a short expiry
        Dialog before = ShadowDialog.getLatestDialog();
        // Validation here is local: both fields get errors and no dialog is shown, checked by the
        // latest dialog still being the same object.
        type(credit, R.id.credit_validity, "12/3");
        click(credit, R.id.make_deal);
        assertNotNull(((EditText) credit.findViewById(R.id.card_number)).getError());
        assertNotNull(((EditText) credit.findViewById(R.id.credit_validity)).getError());
        ShadowLooper.idleMainLooper();
        assertSame(before, ShadowDialog.getLatestDialog());

        // declined: the server's message
        type(credit, R.id.card_number, "4580000000000001");
        type(credit, R.id.credit_validity, "12/39");
        type(credit, R.id.security_code, "123");
        click(credit, R.id.make_deal);
        // A declined card comes back as a MyDialog carrying the gateway's message.
        Dialog declined = waitForDialog(before);
        assertTrue(text(declined.getWindow().getDecorView(), R.id.message).contains("card number is not valid"));
        declined.dismiss();

        // installments and the advanced options
        click(credit, R.id.installment);
        Dialog installments = ShadowDialog.getLatestDialog();
        ((NumberPicker) installments.findViewById(R.id.number_picker)).setValue(3);
        click(installments.getWindow().getDecorView(), R.id.ok);
        assertEquals("3", text(credit, R.id.installment));
        click(credit, R.id.advanced);
        Dialog advanced = ShadowDialog.getLatestDialog();
        ((CompoundButton) advanced.findViewById(R.id.switch_btn)).setChecked(true);
        type(advanced.getWindow().getDecorView(), R.id.edit_text, "1234567");
        click(advanced.getWindow().getDecorView(), R.id.ok);

        // no CVV: the server asks for it, and the payment goes again with the answer
        type(credit, R.id.card_number, CARD);
        // An empty security code is what makes the gateway ask for it.
        type(credit, R.id.security_code, "");
        type(credit, R.id.client_id, "012345674");
        click(credit, R.id.make_deal);
        // declined is passed so that its message no longer meets the wait.
        Dialog ask = waitForDialog(declined);
        assertTrue(text(ask.getWindow().getDecorView(), R.id.message).contains("CVV"));
        type(ask.getWindow().getDecorView(), R.id.edit_text, "321");
        click(ask.getWindow().getDecorView(), R.id.ok);
        // The answer typed in the dialog is copied into the form before the payment goes out
        // again.
        assertEquals("321", text(credit, R.id.security_code));

        // approved: the signature screen (cards are signed for) with the deal
        Intent next = waitForStart(main.get());
        assertEquals(SignatureActivity.class.getName(), next.getComponent().getClassName());
        // formatted_amount and totalto_amount carry the same sum, ₪120.50 as text and 120.5 as a
        // number.
        assertEquals("\u20AA120.50", next.getStringExtra("formatted_amount"));
        assertEquals("Dana Levi", next.getStringExtra("name"));
        assertEquals("dana@example.com", next.getStringExtra("email"));
        assertEquals("0000", next.getStringExtra("4digit"));
        assertEquals(1, next.getIntExtra("coinCode", 0));
        assertEquals(120.5, next.getDoubleExtra("totalto_amount", 0), 0.001);
        // asm is only required to be positive.
        assertTrue(next.getIntExtra("asm", 0) > 0);
        TransactionItem paid = MyApplication.getLastTransaction();
        assertEquals(3, paid.getInstallment());
        assertTrue(paid.isJ5());
        assertEquals("1234567", paid.getAuthNum());

        // the next bill starts with an empty card form
        returnResult(next, Activity.RESULT_OK);
        click(payFor("779400012346"), R.id.pay_by_credit);
        assertEquals("", text(credit, R.id.installment));
        assertEquals("", text(credit, R.id.card_number));
    }

    @Test
    public void payByChecks() throws Exception {
        startMain();
        View payment = payFor("779400012347");
        click(payment, R.id.pay_by_check);
        View checks = payment.findViewById(R.id.check_screen);
        // The amount field first offers the whole sum.
        assertEquals("45.9", text(checks, R.id.amount_title));
        fillCheck(checks, "13.80", "1001", 0);
        click(checks, R.id.add_check);
        ListView list = (ListView) checks.findViewById(R.id.check_list);
        assertEquals(1, list.getAdapter().getCount());
        // the added check shows on the default screen, above the Pay button
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, list.getChildCount());
        int[] row = new int[2];
        int[] pay = new int[2];
        list.getChildAt(0).getLocationInWindow(row);
        checks.findViewById(R.id.make_deal).getLocationInWindow(pay);
        // getLocationInWindow fills [x, y]; the row's bottom, row[1] plus its height, must not
        // pass the Pay button's top.
        assertTrue(row[1] + list.getChildAt(0).getHeight() <= pay[1]);
        // the rest is offered for the next check
        assertEquals(32.1, Double.parseDouble(text(checks, R.id.amount_title)), 0.001);
        // more than is left is refused
        type(checks, R.id.amount_title, "40");
        click(checks, R.id.add_check);
        assertNotNull(((EditText) checks.findViewById(R.id.amount_title)).getError());
        assertEquals(1, list.getAdapter().getCount());

        // the rest to the cent (13.80 + 32.10 is not 45.90 in doubles), still in the fields, is added by pay
        fillCheck(checks, "32.10", "1002", 1);
        // Pay adds the check still in the fields, making two checks in a MULTICHECK transaction.
        click(checks, R.id.make_deal);
        Intent next = waitForStart(main.get());
        assertEquals(SignatureActivity.class.getName(), next.getComponent().getClassName());
        TransactionItem paid = MyApplication.getLastTransaction();
        assertEquals(TransactionItem.TRANSACTION_TYPE.MULTICHECK, paid.getType());
        assertEquals(2, paid.getChecks().size());
        assertEquals("\u20AA45.90", next.getStringExtra("formatted_amount"));
    }

    /** Fills the check form: the amount and check number given, one bank account, dated the 15th of a 2030 month. */
    private static void fillCheck(View checks, String amount, String number, int month) {
        type(checks, R.id.amount_title, amount);
        type(checks, R.id.bank_code, "12");
        type(checks, R.id.branch_code, "600");
        type(checks, R.id.account_number, "123456");
        type(checks, R.id.check_number, number);
        // DatePicker months count from 0, so the months 0 and 1 passed by payByChecks are January
        // and February.
        pickDate(checks, 2030, month, 15);
    }

    private static void pickDate(View checks, int year, int month, int day) {
        click(checks, R.id.check_validity);
        // The date dialog is the latest one shown after clicking the date field.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // The positive button sets the date on the form, and idling lets that run.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the three data-changed broadcasts of a reports reload and returns the data types they name. */
    private static List<Integer> awaitDataChanged() throws Exception {
        final List<Integer> changed = new ArrayList<Integer>();
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is rebuilt from every broadcast on each poll, so earlier broadcasts
                // count too; callers clear the broadcast record before the action that reloads.
                changed.clear();
                for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if (i.getAction().equals(MyApplication.ACTION_BROADCAST_DATA_CHANGED)) {
                        changed.add(i.getIntExtra(MyApplication.DATA_TYPE_INDEX, -1));
                    }
                }
                // Exactly three matching broadcasts end the wait; -1 is the value read from one
                // that has no data type.
                return changed.size() == 3;
            }
        });
        return changed;
    }

    @Test
    public void payCashThenBackToFedexPage() throws Exception {
        startMain();
        View payment = payFor("779400012347");
        click(payment, R.id.pay_by_cash);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cleared before OK so only this payment's broadcasts are counted later.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        click(confirm.getWindow().getDecorView(), R.id.ok);
        Intent started = waitForStart(main.get());
        assertEquals(InvoiceActivity.class.getName(), started.getComponent().getClassName());
        Activity invoice = open(started);
        View root = invoice.getWindow().getDecorView();
        // Invoice fields are read from the opened activity's window.
        assertTrue(text(root, R.id.last_credit_digits_field).startsWith("Paid in cash"));
        assertTrue(text(root, R.id.total_amount).endsWith("\u20AA45.90"));
        assertTrue(text(root, R.id.to_be_addressed).endsWith("Avi Cohen"));

        // the reports are told their data changed
        assertTrue(awaitDataChanged().contains(MyApplication.DATA_TYPE.transactions.ordinal()));

        // an address without '@' is not mailed to
        type(root, R.id.email, "avi.example.com");
        click(root, R.id.finish_btn);
        // Three seconds of idle let the invoice screen finish after the button.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(invoice.isFinishing());
        assertTrue(GatewayServer.sentMails().isEmpty());

        returnResult(started, Activity.RESULT_OK);
        waitForPage(PAGER_FRAGMENT.FEDEX);
        // After the result the pager is back on the waybill page and the payment page's sum is
        // empty.
        assertEquals("", text(page(PAGER_FRAGMENT.PAYMENT), R.id.sum_to_pay));
        // paid: the waybill has nothing left to collect
        Dialog before = ShadowDialog.getLatestDialog();
        type(page(PAGER_FRAGMENT.FEDEX), R.id.awb, "779400012347");
        click(page(PAGER_FRAGMENT.FEDEX), R.id.add_awb);
        next();
        assertTrue(text(waitForDialog(before).getWindow().getDecorView(), R.id.message).contains("Already paid"));
    }

    @Test
    public void signatureIsUploadedThenInvoice() throws Exception {
        startMain();
        Intent started = payByCard("779400012345", "");
        Activity signature = open(started);
        View root = signature.getWindow().getDecorView();
        // The signature screen's title ends with the amount.
        assertTrue(text(root, R.id.title).endsWith("\u20AA120.50"));
        View pad = root.findViewById(R.id.signature);
        draw(pad);
        // Drawing hides the hint; Clear shows it again, so a new stroke is needed before
        // finishing.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.hint).getVisibility());
        click(root, R.id.clear);
        assertEquals(View.VISIBLE, root.findViewById(R.id.hint).getVisibility());
        draw(pad);
        click(root, R.id.finish_btn);
        Intent invoice = waitForStart(signature);
        assertEquals(InvoiceActivity.class.getName(), invoice.getComponent().getClassName());
        // The invoice intent carries TransId, asm and amount from the intent that opened the
        // signature screen; -1 as the default makes a missing asm fail.
        assertEquals(started.getStringExtra("TransId"), invoice.getStringExtra("TransId"));
        assertEquals(started.getIntExtra("asm", 0), invoice.getIntExtra("asm", -1));
        assertEquals("\u20AA120.50", invoice.getStringExtra("formatted_amount"));
        assertTrue(signature.isFinishing());
        // The signature screen finishes with RESULT_OK once the invoice is started.
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());

        // a refused upload: the gateway restarted and no longer knows this device
        returnResult(started, Activity.RESULT_OK);
        waitForPage(PAGER_FRAGMENT.FEDEX);
        started = payByCard("779400012346", "");
        signature = open(started);
        // The gateway starts again only after the signature screen is open, so only the upload
        // meets it.
        TestGateway.start();
        draw(signature.findViewById(R.id.signature));
        click(signature.getWindow().getDecorView(), R.id.finish_btn);
        final Activity failing = signature;
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failing.isFinishing();
            }
        });
        // The refused upload ends the screen with RESULT_ERROR and starts no invoice.
        assertEquals(SignatureActivity.RESULT_ERROR, shadowOf(signature).getResultCode());
        assertNull(shadowOf(signature).getNextStartedActivity());
    }

    @Test
    public void invoiceIsMailedAndClientSaved() throws Exception {
        startMain();
        // This client id is found later at the end of the sent mail and in the saved client
        // record.
        Intent started = payByCard("779400012345", "039337423");
        Activity signature = open(started);
        draw(signature.findViewById(R.id.signature));
        click(signature.getWindow().getDecorView(), R.id.finish_btn);
        Activity invoice = open(waitForStart(signature));
        View root = invoice.getWindow().getDecorView();
        assertTrue(text(root, R.id.last_credit_digits_field).contains("0000"));
        assertTrue(text(root, R.id.invoice_number_title).endsWith(String.valueOf(started.getIntExtra("asm", 0))));
        // The email field starts empty.
        assertEquals("", text(root, R.id.email));

        Dialog before = ShadowDialog.getLatestDialog();
        type(root, R.id.email, "Dana@Example.com");
        click(root, R.id.finish_btn);
        Dialog done = waitForDialog(before);
        assertEquals(invoice.getString(R.string.dialog_title_transaction_complete_email_sent),
                text(done.getWindow().getDecorView(), R.id.title));
        assertEquals(1, GatewayServer.sentMails().size());
        // The mail goes to the address in lower case, while the saved client keeps it as typed.
        assertTrue(GatewayServer.sentMails().get(0).startsWith("to=dana@example.com"));
        assertTrue(GatewayServer.sentMails().get(0).endsWith("ClientId=039337423"));
        final ClientItem[] saved = new ClientItem[1];
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll sends a fresh client lookup and idles one second for its answer, until
                // one arrives.
                NetworkUtilities.getInstance(RuntimeEnvironment.getApplication()).getClientInfo("039337423",
                        new Response.Listener<ClientItem>() {
                            @Override
                            public void onResponse(ClientItem response) {
                                saved[0] = response;
                            }
                        });
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return saved[0] != null;
            }
        });
        assertEquals("Dana@Example.com", saved[0].getEmail());
        // Three seconds of idle let the invoice screen finish.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(invoice.isFinishing());

        // back on the page, the reports hold the deal as signed: its invoice shares its PDF with no pull
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        returnResult(started, Activity.RESULT_OK);
        awaitDataChanged();
        // Selecting the reports item of the options menu opens the reports page.
        main.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                shadowOf(main.get()).getOptionsMenu().findItem(R.id.menu_reports));
        View reports = page(PAGER_FRAGMENT.REPORTS);
        ((ViewGroup) reports.findViewById(R.id.tabs)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        final ListView invoices = (ListView) Screens.child((ViewGroup) reports.findViewById(R.id.pager),
                InvoicesScreen.class).findViewById(R.id.list);
        TestGateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one child must show before row 1 is clicked.
                return invoices.getChildCount() > 1;
            }
        });
        // the newest invoice, under today's date
        invoices.performItemClick(invoices.getChildAt(1), 1, 1);
        Activity web = Screens.next(main.get());
        click(web.getWindow().getDecorView(), R.id.share);
        // The share button starts a chooser; its EXTRA_INTENT is the mail intent, whose attachment
        // is named invoice_ plus the deal's asm.
        Intent email = waitForStart(web).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("invoice_" + started.getIntExtra("asm", 0) + ".pdf",
                ((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void balanceStillOwedOffersToPayIt() throws Exception {
        startMain();
        // Paying is started so the waybill's sum is known on the payment page, then Back returns
        // to the waybill page.
        payFor("779400012347");
        main.get().onBackPressed();
        waitForPage(PAGER_FRAGMENT.FEDEX);
        // an invoice for part of the sum
        Intent intent = new Intent(main.get(), InvoiceActivity.class);
        intent.putExtra("formatted_amount", "\u20AA20.00");
        intent.putExtra("totalto_amount", 45.9);
        intent.putExtra("coinCode", 1);
        intent.putExtra("name", "Avi Cohen");
        intent.putExtra("TransId", "1");
        Dialog before = ShadowDialog.getLatestDialog();
        Activity invoice = open(intent);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog balance = waitForDialog(before);
        // The balance offered is 45.90 - 20.00 = 25.90.
        assertTrue(text(balance.getWindow().getDecorView(), R.id.message).contains("\u20AA25.90"));
        click(balance.getWindow().getDecorView(), R.id.ok);
        Intent payNow = shadowOf(invoice).getNextStartedActivity();
        // open_awb marks the intent that takes MainActivity back to payment; after newIntent the
        // page shows the full 45.90 again.
        assertTrue(payNow.getBooleanExtra("open_awb", false));
        main.newIntent(payNow);
        waitForPage(PAGER_FRAGMENT.PAYMENT);
        assertEquals("\u20AA45.90", text(page(PAGER_FRAGMENT.PAYMENT), R.id.sum_to_pay));
    }
}
