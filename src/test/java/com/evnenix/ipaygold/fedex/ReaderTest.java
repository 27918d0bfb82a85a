package com.evnenix.ipaygold.fedex;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Message;
import android.os.Parcel;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnenix.airmag.BluetoothHandler;
import com.evnenix.airmag.CardData;
import com.evnenix.airmag.DeviceParameter;
import com.evnenix.airmag.MessagerController;
import com.evnenix.ipaygold.fedex.activities.BaseReaderActivity.READER_CALLBACKS;
import com.evnenix.ipaygold.fedex.activities.BaseReaderActivity.READER_TYPE;
import com.evnenix.ipaygold.fedex.activities.MainActivity;
import com.evnenix.ipaygold.fedex.activities.MyApplication;
import com.evnenix.ipaygold.fedex.activities.ViewPagerActivity.PAGER_FRAGMENT;
import com.evnenix.ipaygold.fedex.readerutils.MobileReaderCallStateService;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;

import org.junit.After;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private static final byte[] KSN = { (byte) 0xFF, (byte) 0xFF, 0x01, 0x23, 0x45, 0x67, (byte) 0x89, 0x00, 0x00, 0x07 };
    private static final byte[] CIPHER = { 0x3A, (byte) 0xC5, 0x10, (byte) 0xEE, 0x42, 0x07, (byte) 0x99, 0x5B,
            0x60, (byte) 0xD1, 0x2C, 0x0F, (byte) 0xB8, 0x74, 0x11, (byte) 0xA3 };
    private static final String CC2 = "3AC510EE4207995B60D12C0FB87411A3-FFFF0123456789000007";
    /**
     * The Bluetooth reader's parameters, as read after connecting: delay 30 (60 s; the reader keeps it halved),
     * send-other mask 0x9F (ciphertext and all plain fields).
     */
    private static final byte[] BT_PARAMETERS = { 0x36, 0x30, 0x01, 0x00, 0x1E, 0x01, 0x01, 0x01, 0x01, 0x01, (byte) 0x9F };
    /** The card's expiry (YY): two years on, so the gateway never finds it expired. */
    private static final String YY = String.format("%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Microphone mic = new Microphone();
    private ActivityController<MainActivity> main;

    @Rule
    public final TestRule leftoverRequests = TestGateway.endingLeftoverRequests();

    @Before
    public void setUp() throws Exception {
        ShadowAudioRecord.setSourceProvider(mic);
        TestGateway.logIn(app);
    }

    /** Unplugs, so no reader of this test keeps reading the microphone of the next one. */
    @After
    public void tearDown() throws Exception {
        plug(false);
        await(30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (AudioRecord record : mic.records) {
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void readerTypeChosenInFormIsStoredAppliedAndShowsStatus() throws Exception {
        start();
        ListView drawer = (ListView) main.get().findViewById(R.id.list_slidermenu);
        int login = MainActivity.DRAWER_ITEM.login.ordinal();
        drawer.performItemClick(drawer.getChildAt(login), login, drawer.getItemIdAtPosition(login));
        ShadowLooper.idleMainLooper();
        final View form = main.get().findViewById(R.id.frame_container);
        form.findViewById(R.id.v15).performClick();
        assertEquals(READER_TYPE.v15, LoginUtils.getReaderType(app));
        assertEquals(READER_TYPE.v15, main.get().getReaderType());
        assertEquals(app.getString(R.string.login_reader_status_disconnected), text(form, R.id.reader_status));

        // the v1.5 reader records at 44100 Hz (AudioRecordThread)
        plug(true);
        awaitText(form, R.id.reader_status, app.getString(R.string.login_reader_status_connected));
        assertEquals(44100, mic.records.get(0).getSampleRate());
        plug(false);
        awaitText(form, R.id.reader_status, app.getString(R.string.login_reader_status_disconnected));

        form.findViewById(R.id.bluetooth).performClick();
        assertEquals(READER_TYPE.bluetooth, LoginUtils.getReaderType(app));
        assertEquals(READER_TYPE.bluetooth, main.get().getReaderType());
    }

    @Test
    public void audioSwipeFillsCreditScreenAndPaysWithCc2() throws Exception {
        start();
        View payment = openCreditScreen();
        plug(true);
        awaitStatus(READER_CALLBACKS.onReaderConnected);
        // the default v2 reader records at 22050 Hz (AudioRecordThreadV2)
        assertEquals(22050, mic.records.get(0).getSampleRate());

        tapScanIcon(payment);
        assertEquals(READER_CALLBACKS.onWaitingForSwipe, main.get().getReaderStatus());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        mic.play(signal(packet(card(0x30), true, false), true));
        awaitText(payment, R.id.card_number, "4580-12**-****-3456");
        assertEquals("12/" + YY, text(payment, R.id.credit_validity));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        pay(payment);
        assertEquals(CC2, MyApplication.getLastTransaction().getCard().getCc2());

        plug(false);
        assertEquals(READER_CALLBACKS.onReaderDisconnected, main.get().getReaderStatus());
        await(30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mic.records.get(0).getRecordingState() == AudioRecord.RECORDSTATE_STOPPED;
            }
        });
    }

    /** After a swipe the courier opens the swipe dialog again and types another card: that card is paid. */
    @Test
    public void cardTypedAfterSwipeIsPaidInsteadOfSwipedOne() throws Exception {
        start();
        View payment = openCreditScreen();
        plug(true);
        awaitStatus(READER_CALLBACKS.onReaderConnected);
        tapScanIcon(payment);
        mic.play(signal(packet(card(0x30), true, false), true));
        awaitText(payment, R.id.card_number, "4580-12**-****-3456");

        tapScanIcon(payment);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        ((EditText) payment.findViewById(R.id.card_number)).setText("4580000000000000");
        ((EditText) payment.findViewById(R.id.credit_validity)).setText("12/" + YY);
        ((EditText) payment.findViewById(R.id.security_code)).setText("123");
        pay(payment);
        assertFalse(MyApplication.getLastTransaction().getCard().isMagnetic());
    }

    /** v1 reader (one LEN byte): a refused card, then a packet with a bad check byte that ends in the timeout. */
    @Test
    public void audioSwipeFailureBadChecksumAndTimeout() throws Exception {
        LoginUtils.setReaderType(app, READER_TYPE.v1);
        start();
        final View payment = openCreditScreen();
        plug(true);
        awaitStatus(READER_CALLBACKS.onReaderConnected);
        assertEquals(44100, mic.records.get(0).getSampleRate());

        tapScanIcon(payment);
        mic.play(signal(packet(card(0x31), false, false), false));
        await(30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.f_payment_swipe_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("", text(payment, R.id.card_number));
        assertEquals(READER_CALLBACKS.onReaderConnected, main.get().getReaderStatus());

        tapScanIcon(payment);
        final Dialog swipeDialog = ShadowDialog.getLatestDialog();
        long waitStart = System.currentTimeMillis();
        mic.play(signal(packet(card(0x30), false, true), false));
        await(40, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.get().getReaderStatus() == READER_CALLBACKS.onReaderTimeout;
            }
        });
        assertTrue(System.currentTimeMillis() - waitStart > 25000);
        assertEquals("", text(payment, R.id.card_number));
        assertFalse(swipeDialog.isShowing());

        // a tap after the timeout restarts the reader a moment later; the screen closed before then keeps it shut
        tapScanIcon(payment);
        main.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(1000);
        assertEquals(1, mic.records.size());
    }

    @Test
    public void bluetoothReaderConnectsFromPaymentPageAndDeliversCard() throws Exception {
        LoginUtils.setReaderType(app, READER_TYPE.bluetooth);
        BluetoothDevice reader = pairedDevice("iPay MSR");
        BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(UUID.randomUUID());
        start();
        View payment = openCreditScreen();
        assertEquals(READER_CALLBACKS.onReaderDisconnected, main.get().getReaderStatus());

        // the swipe connects the reader first, then waits for the card
        tapScanIcon(payment);
        awaitStatus(READER_CALLBACKS.onWaitingForSwipe);
        OutputStream line = shadowOf(socket).getInputStreamFeeder();
        line.write(btFrame(BT_PARAMETERS));
        line.write(btFrame(btCard()));
        line.flush();
        awaitText(payment, R.id.card_number, "****-****");
        assertEquals("**/**", text(payment, R.id.credit_validity));

        pay(payment);
        assertEquals(CC2, MyApplication.getLastTransaction().getCard().getCc2());

        // a device that gives no name comes and goes: not the reader
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, nameless));
        ShadowLooper.idleMainLooper();
        assertEquals(READER_CALLBACKS.onReaderConnected, main.get().getReaderStatus());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        awaitStatus(READER_CALLBACKS.onReaderDisconnected);
    }

    @Test
    public void bluetoothOffOrNoPairedReaderShowsDisconnectedAndOffersSettings() throws Exception {
        LoginUtils.setReaderType(app, READER_TYPE.bluetooth);
        pairedDevice("iPay MSR");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        View payment = openCreditScreen();

        tapScanIcon(payment);
        Dialog settings = awaitDialog(R.string.dialog_title_bluetooth_settings, null);
        assertEquals(READER_CALLBACKS.onReaderDisconnected, main.get().getReaderStatus());
        settings.findViewById(R.id.ok).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pairedDevice("Car kit");
        tapScanIcon(payment);
        awaitDialog(R.string.dialog_title_bluetooth_settings, settings);
        assertEquals(READER_CALLBACKS.onReaderDisconnected, main.get().getReaderStatus());
    }

    /**
     * An unnamed bonded device beside the reader; a parameter download the reader refuses leaves the card layout as
     * it was, and the delay reads back as it was set.
     */
    @Test
    public void bluetoothReaderBesideUnnamedDeviceKeepsRefusedParametersAndReadsDelayBack() throws Exception {
        start();
        BluetoothDevice reader = pairedDevice("iPay MSR");
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(unnamed, reader)));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, unnamed));
        ShadowLooper.idleMainLooper();

        OutputStream line = shadowOf(reader.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        Replies replies = new Replies();
        MessagerController controller = new MessagerController("iPay", replies);
        controller.connect();
        DeviceParameter parameter = new DeviceParameter(); // send-other mask 0x80: ciphertext only
        parameter.setDelayTime((short) 60);
        controller.setParameter(parameter);
        controller.getCardData();
        controller.getParameter();
        line.write(btFrame(BT_PARAMETERS));
        line.write(btFrame(new byte[] { 0x35, 0x31 }));
        line.write(btFrame(btCard()));
        line.write(btFrame(BT_PARAMETERS));
        line.flush();
        assertArrayEquals(CIPHER, ((CardData) replies.await(11).obj).getCiphertext());
        assertEquals(60, ((DeviceParameter) replies.await(10).obj).getDelayTime());
        controller.quit();
    }

    /**
     * Orders whose tones fill whole playback buffers (six bytes: 480 samples on the v2 modem, 6000 on the v1.5 one):
     * the power-on sent at the start, and the version asked for once the reader answers it, handed in while the
     * power-on still plays. Both play in full.
     */
    @Test
    @Config(shadows = Speaker.class)
    public void audioOrdersPlayInFullAlsoWhenOneComesDuringAnother() throws Exception {
        ShadowAudioTrack.setMinBufferSize(240);
        start();
        for (READER_TYPE type : new READER_TYPE[] { READER_TYPE.v2, READER_TYPE.v15 }) {
            final boolean newerModem = type == READER_TYPE.v2;
            main.get().setReaderType(type);
            Speaker.holdFirstOrder(newerModem);
            plug(true);
            awaitStatus(READER_CALLBACKS.onReaderConnected);
            // the reader answers once the power-on plays: an order handed in before the modem takes the one it has
            // replaces that one
            await(30, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Speaker.orderChunks.get() == 1;
                }
            });
            mic.play(signal(packet(new byte[] { 0x43, 0x30 }, true, false), newerModem));
            awaitStatus(READER_CALLBACKS.onReaderPluggedIn);
            // the version order is handed in while the power-on is held
            Thread.sleep(300);
            Speaker.held.countDown();
            await(30, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Speaker.orderChunks.get() == 2 * (newerModem ? 480 : 6000) / 240;
                }
            });
            plug(false);
        }
    }

    /** A recorder that fails to initialise (no microphone permission) ends the start with a failure after the retries. */
    @Test
    @Config(shadows = FailingRecorder.class)
    public void audioReaderStartFailsWhenRecorderFailsToInitialise() throws Exception {
        start();
        for (READER_TYPE type : new READER_TYPE[] { READER_TYPE.v2, READER_TYPE.v15 }) {
            main.get().setReaderType(type);
            plug(true);
            // the start is tried again 1.5 s and 3 s later before it is given up
            await(30, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                    return main.get().getReaderStatus() == READER_CALLBACKS.onReaderTimeout;
                }
            });
            plug(false);
        }
    }

    @Test
    public void incomingCallPausesAudioReaderAndRestartsItAfter() throws Exception {
        start();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MobileReaderCallStateService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MobileReaderCallStateService.class, service).create().startCommand(0, 1);
        plug(true);
        awaitStatus(READER_CALLBACKS.onReaderConnected);

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        await(30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mic.records.get(0).getRecordingState() == AudioRecord.RECORDSTATE_STOPPED;
            }
        });
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        await(30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mic.records.size() == 2
                        && mic.records.get(1).getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            }
        });
        awaitStatus(READER_CALLBACKS.onReaderConnected);
    }

    // ---------------------------------------------------------------- app

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    /** Enters a waybill on the FEDEX page, goes on to its payment page and opens the credit form. */
    private View openCreditScreen() throws Exception {
        View awbPage = page(PAGER_FRAGMENT.FEDEX);
        ((EditText) awbPage.findViewById(R.id.awb)).setText("779400012345");
        awbPage.findViewById(R.id.next).performClick();
        // MainActivity is singleTask: it gets its own intent again
        main.newIntent(shadowOf(main.get()).getNextStartedActivity());
        await(30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewPager) main.get().findViewById(R.id.pager)).getCurrentItem() == PAGER_FRAGMENT.PAYMENT.ordinal();
            }
        });
        redraw();
        View payment = page(PAGER_FRAGMENT.PAYMENT);
        payment.findViewById(R.id.pay_by_credit).performClick();
        ShadowLooper.idleMainLooper();
        return payment;
    }

    /** The screen redraws a second later: the pager's scroll to the selected page ends, which pages it in. */
    private void redraw() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = main.get().getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    private View page(PAGER_FRAGMENT page) {
        return main.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page.ordinal()).getView();
    }

    /** The scan icon at the left of the card number field. */
    private void tapScanIcon(View payment) {
        Screens.tap(payment.findViewById(R.id.card_number), 2, 2);
        ShadowLooper.idleMainLooper();
    }

    /** Pays, and waits until the three report lists reloaded after the payment too (so no request outlives the test). */
    private void pay(View payment) throws Exception {
        MyApplication.setLastTransaction(null);
        final int reloads = dataChanges();
        payment.findViewById(R.id.make_deal).performClick();
        await(30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MyApplication.getLastTransaction() != null && dataChanges() == reloads + 3;
            }
        });
    }

    private int dataChanges() {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (MyApplication.ACTION_BROADCAST_DATA_CHANGED.equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }

    private void plug(boolean in) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0).putExtra("microphone", 1));
        ShadowLooper.idleMainLooper();
    }

    private BluetoothDevice pairedDevice(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void awaitText(final View parent, final int id, final String text) throws Exception {
        await(30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(parent, id));
            }
        });
    }

    private void awaitStatus(final READER_CALLBACKS status) throws Exception {
        await(30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.get().getReaderStatus() == status;
            }
        });
    }

    private Dialog awaitDialog(final int titleId, final Dialog previous) throws Exception {
        await(30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d != previous && d.isShowing()
                        && app.getString(titleId).equals(text(d.getWindow().getDecorView(), R.id.title));
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    private static void await(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    // ---------------------------------------------------------------- devices

    /** Reader to phone card payload: KEY 0x4C | STATE | KSN | ciphertext | 6 + 4 PAN digits | name | YYMM. */
    private static byte[] card(int state) {
        return concat(new byte[] { 0x4C, (byte) state }, KSN, CIPHER, ascii("458012" + "3456" + pad("DOE/JOHN", 26) + YY + "12"));
    }

    /** 0x65 0x56 | LEN (two bytes high first, or one) | payload | 0x33 XOR LEN and payload bytes. */
    private static byte[] packet(byte[] payload, boolean twoLengthBytes, boolean badCheck) {
        byte[] length = twoLengthBytes ? new byte[] { (byte) (payload.length >> 8), (byte) payload.length }
                : new byte[] { (byte) payload.length };
        byte[] packet = concat(new byte[] { 0x65, 0x56 }, length, payload, new byte[1]);
        byte check = 0x33;
        for (int i = 2; i < packet.length - 1; i++) {
            check ^= packet[i];
        }
        packet[packet.length - 1] = (byte) (badCheck ? check ^ 0x01 : check);
        return packet;
    }

    /**
     * The packet as the reader puts it on the microphone line: a run of 1 bits, then each byte as start bit 0, eight
     * bits low first and two stop bits 1. A 0 is two 3-sample half waves; a 1 is one 6-sample half wave for the
     * newer modem (AudioRecordThreadV2, 22050 Hz) or a full 12-sample wave for the older (AudioRecordThread, 44100 Hz).
     */
    private static short[] signal(byte[] packet, boolean newerModem) {
        StringBuilder bits = new StringBuilder("11111111111111111111");
        for (byte b : packet) {
            bits.append('0');
            for (int i = 0; i < 8; i++) {
                bits.append((b >> i) & 1);
            }
            bits.append("11");
        }
        bits.append("11111111111111111111");
        StringBuilder halves = new StringBuilder();
        for (int i = 0; i < bits.length(); i++) {
            halves.append(bits.charAt(i) == '0' ? "33" : newerModem ? "6" : "66");
        }
        short[] samples = new short[bits.length() * 12];
        int n = 0;
        short level = 12000;
        for (int i = 0; i < halves.length(); i++) {
            for (int k = halves.charAt(i) - '0'; k > 0; k--) {
                samples[n++] = level;
            }
            level = (short) -level;
        }
        return Arrays.copyOf(samples, n);
    }

    /** Bluetooth frame: 0x02 | LEN (2) | content | 0x03 | CRC-16/ARC of LEN, content and 0x03, high byte first. */
    private static byte[] btFrame(byte[] content) {
        byte[] checked = concat(new byte[] { (byte) (content.length >> 8), (byte) content.length }, content, new byte[] { 0x03 });
        int crc = 0;
        for (byte b : checked) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return concat(new byte[] { 0x02 }, checked, new byte[] { (byte) (crc >> 8), (byte) crc });
    }

    /** The reader's card frame content: KEY 0x4D | STATE | sequence (4) | KSN | ciphertext | the fields of mask 0x9F. */
    private static byte[] btCard() {
        return concat(new byte[] { 0x4D, 0x30, 0x00, 0x00, 0x00, 0x01 }, KSN, CIPHER,
                ascii("458012" + "3456" + pad("DOE/JOHN", 26) + YY + "12" + "101"));
    }

    private static String pad(String s, int length) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, pos, part.length);
            pos += part.length;
        }
        return all;
    }

    /** The microphone: the recorder reads the signal last played, then silence. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {
        final List<AudioRecord> records = new CopyOnWriteArrayList<AudioRecord>();
        private short[] playing = new short[0];
        private int position;

        synchronized void play(short[] samples) {
            playing = samples;
            position = 0;
        }

        private synchronized int read(short[] buffer, int offset, int size) {
            int n = Math.min(size, playing.length - position);
            System.arraycopy(playing, position, buffer, offset, n);
            Arrays.fill(buffer, offset + n, offset + size, (short) 0);
            position += n;
            return size;
        }

        @Override
        public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
            // asked on every read
            if (!records.contains(record)) {
                records.add(record);
            }
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    return read(buffer, offset, size);
                }
            };
        }
    }

    /**
     * The speaker: counts the chunks of orders the tone thread of the modem under test writes, and can hold the first
     * until released. The threads of modems unplugged before may still be ending: their writes are not counted.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        static final AtomicInteger orderChunks = new AtomicInteger();
        static volatile CountDownLatch held = new CountDownLatch(0);
        private static boolean newerModem;
        private static Set<Thread> earlier = Collections.emptySet();

        static synchronized void holdFirstOrder(boolean newer) {
            newerModem = newer;
            earlier = Thread.getAllStackTraces().keySet();
            orderChunks.set(0);
            held = new CountDownLatch(1);
        }

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            if (countOrderChunk(data, offset, size) == 1) {
                try {
                    held.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            return size;
        }

        /**
         * The chunk's number among the orders, or 0 for an earlier modem's chunk or one of plain carrier: between
         * orders the newer modem plays silence, the older a full-scale square wave.
         */
        private static synchronized int countOrderChunk(short[] data, int offset, int size) {
            if (!earlier.contains(Thread.currentThread())) {
                for (int i = offset; i < offset + size; i++) {
                    if (newerModem ? data[i] != 0 : Math.abs(data[i]) != 32767) {
                        return orderChunks.incrementAndGet();
                    }
                }
            }
            return 0;
        }
    }

    /** A recorder that fails to initialise. */
    @Implements(AudioRecord.class)
    public static class FailingRecorder {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return 2048;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
                int format, int bufferSize, int[] session, Parcel attribution, long nativeRecord, int historyMs, int halFlags) {
            return AudioRecord.ERROR;
        }
    }

    /** Keeps the Bluetooth reader's last reply to each action (arg1). */
    private static class Replies extends BluetoothHandler {
        private final Map<Integer, Message> byAction = new HashMap<Integer, Message>();

        Message await(final int action) throws Exception {
            ReaderTest.await(30, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return byAction.containsKey(action);
                }
            });
            return byAction.get(action);
        }

        @Override
        protected void handleResponse(Message msg) {
            byAction.put(msg.arg1, Message.obtain(msg));
        }

        @Override
        protected void handleNone(Message msg) { }

        @Override
        protected void handleDisabled(Message msg) { }

        @Override
        protected void handleUnpaired(Message msg) { }

        @Override
        protected void handleConflicting(Message msg) { }

        @Override
        protected void handleTimeout(Message msg) { }

        @Override
        protected void handleException(Message msg) { }
    }
}
