package com.evnenix.ipaygold.fedex;

import android.content.Context;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import org.robolectric.shadows.ShadowLooper;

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
     * of this JVM uses the port the first one got.
     */
    public static void start() throws Exception {
        String url = System.getProperty("gateway.url");
        int port = GatewayServer.start(url == null ? 0 : Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        System.setProperty("gateway.url", "http://127.0.0.1:" + port);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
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
