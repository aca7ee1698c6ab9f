package com.privebex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.StandInPlayStore;
import com.privebex.sdk.net.StandInBackend;
import com.privebex.sdk.ui.PriveBexSdkUi;
import com.privebex.sdk.unity.PriveBexSdkUnityBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the SDK as a Unity game does: the bridge on a host activity, the built-in UI, the shipped
 * catalog and merge rules assets, against the backend stand-in on a free localhost port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected StandInServer server;
    protected ActivityController<Activity> host;
    protected Activity activity;
    protected PriveBexSdkUnityBridge bridge;
    /**
     * Copy-on-write, so assertions can iterate the list while the bridge keeps appending events
     * during await.
     */
    protected final List<String[]> events = new CopyOnWriteArrayList<>();

    @Before
    public void startHost() throws Exception {
        // Port 0 takes any free port; config() reads the chosen one back through server.port().
        server = StandInServer.start(0, StandInBackend.APP_ID, StandInBackend.APP_SECRET, StandInBackend.EVENT_KEY);
        StandInPlayStore.reset();
        // Prices are in micros: 990_000 is 0.99 USD.
        StandInPlayStore.addProduct("gems_100", 990_000L, "USD");
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        // The overlay root outlives activities (statics persist across tests): build it on this host.
        PriveBexSdkUi.uninstall();
        newBridge();
    }

    @After
    public void stopHost() {
        // Also clears the sign-in stand-in's account state for the next test.
        PriveBexSdk.signOut();
        server.stop();
    }

    /** A new game session on the same device: a new bridge, with the built-in UI installed. */
    protected void newBridge() {
        bridge = new PriveBexSdkUnityBridge();
        bridge.attachUnity((name, payload) -> events.add(new String[] {name, payload}));
        bridge.installBuiltinUi();
    }

    protected String config(String extraFields) {
        String base = "https://localhost:" + server.port();
        // extraFields goes right before the closing brace, so it must be empty or start with a
        // comma, as in ",\"locale\":\"fr-FR\"".
        return "{\"googleWebClientId\":\"test-client.apps.googleusercontent.com\","
                + "\"directGameCenter\":{\"baseUrl\":\"" + base + "\",\"appId\":\"" + StandInBackend.APP_ID
                + "\",\"appSecret\":\"" + StandInBackend.APP_SECRET + "\"},"
                + "\"telemetry\":{\"baseUrl\":\"" + base + "\",\"eventKey\":\"" + StandInBackend.EVENT_KEY + "\"}"
                + extraFields + "}";
    }

    /** Initializes and bootstraps; on the first start accepts the terms and signs in. */
    protected JSONObject startToReady(boolean firstStart) throws Exception {
        bridge.initialize(activity, config(""));
        bridge.onHostResume();
        bridge.bootstrap();
        if (firstStart) {
            awaitEvent("TermsRequired");
            bridge.acceptLegalDocuments();
            bridge.loginInteractive();
        }
        return awaitEvent("BootstrapReady");
    }

    /** Runs the main looper with real time until the event arrives; returns its payload. */
    protected JSONObject awaitEvent(String name) throws Exception {
        // lastPayload returns the latest payload of that name, so an event seen before the call
        // ends the wait at once; clear events first to wait for a new one.
        await(() -> lastPayload(name) != null);
        return new JSONObject(lastPayload(name));
    }

    protected String lastPayload(String name) {
        String found = null;
        for (String[] event : events) {
            if (event[0].equals(name)) found = event[1];
        }
        return found;
    }

    /** The view under {@code view} that shows exactly {@code text}, or null. */
    protected static View find(View view, String text) {
        // contentEquals compares the shown CharSequence, so styled text still matches; partial
        // text does not.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 s of wall time.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
