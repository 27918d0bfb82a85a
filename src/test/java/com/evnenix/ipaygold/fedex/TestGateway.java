package com.evnenix.ipaygold.fedex;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.network.BaseNetworkUtilities;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import gateway.GatewayServer;

import static org.junit.Assert.assertTrue;

/** Starts the stand-in gateway for a test and drives the app's requests to it. */
public final class TestGateway {
    public static final String TERMINAL = "0882001";
    public static final String USER = "courier";
    public static final String PASSWORD = "pass1234";
    public static final String EMPLOYEE = "1001";

    private TestGateway() {
    }

    /**
     * Starts the gateway with fresh data and points the app at it. The app reads the address once, so every test
     * of this JVM uses the port the first one got. The requests an earlier test left are ended first, so none of
     * them reaches the fresh gateway or answers into this test.
     */
    public static void start() throws Exception {
        endLeftoverRequests();
        String url = System.getProperty("gateway.url");
        int port = GatewayServer.start(url == null ? 0 : Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        System.setProperty("gateway.url", "http://127.0.0.1:" + port);
    }

    /**
     * For a test class's rule: after each test the requests it left are ended while its app still stands, so none
     * answers into the next test while Robolectric starts that one (before its start() could end them).
     */
    public static TestRule endingLeftoverRequests() {
        return new ExternalResource() {
            @Override
            protected void after() {
                try {
                    endLeftoverRequests();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /** Cancels the app's queued requests and waits for those on the wire (the queue's threads) to finish. */
    private static void endLeftoverRequests() throws InterruptedException {
        BaseNetworkUtilities network = ReflectionHelpers.getStaticField(BaseNetworkUtilities.class, "mInstance");
        if (network == null) {
            return;
        }
        RequestQueue queue = network.getRequestQueue();
        network.cancelAll();
        List<Thread> workers = new ArrayList<Thread>(Arrays.<Thread>asList(
                ReflectionHelpers.<Thread[]>getField(queue, "mDispatchers")));
        workers.add(ReflectionHelpers.<Thread>getField(queue, "mCacheDispatcher"));
        queue.stop();
        for (Thread worker : workers) {
            worker.join(60000);
        }
        queue.start();
    }

    /** Runs the main looper until the condition holds; fails after 30 s (a busy machine may be slow). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the gateway, registers this device and logs the courier in a moment ago: the app opens MainActivity. */
    public static void logIn(Context context) throws Exception {
        start();
        register(context);
        LoginUtils.setLastLogin(context, EMPLOYEE);
    }

    /** Registers this device with the gateway the way a registration link does (MainActivity.tryToLoginFromUrl). */
    public static void register(Context context) throws Exception {
        LoginUtils.setInitialUserParameters(context, USER, PASSWORD, Utilities.getHashedDeviceId(context), TERMINAL);
        final Boolean[] result = new Boolean[1];
        NetworkUtilities.getInstance(context).registerNewDevice(LoginUtils.getUser(context),
                new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        result[0] = response;
                    }
                });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertTrue(result[0]);
    }
}
