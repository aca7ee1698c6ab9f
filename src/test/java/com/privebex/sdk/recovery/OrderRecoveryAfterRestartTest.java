/*
 * Simulates a Play purchase whose server verification never answers, followed by a restart that
 * rebuilds billing, store and flow objects and runs OrderRecoveryEngine's startup recovery. A
 * recording BusinessGateway keeps every verify and recover request and holds the verify callbacks
 * unanswered, so the test decides when verification completes. Events from every flow's dispatcher
 * go into one shared list, and the transaction key used to finish the purchase is read from it.
 * The main looper is drained after each step so the work posted to it has run before the asserts.
 */
package com.privebex.sdk.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.StandInPlayStore;
import com.privebex.sdk.billing.BillingManager;
import com.privebex.sdk.billing.OrderContextStore;
import com.privebex.sdk.billing.PurchaseFlowController;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.common.PurchaseRequest;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.config.DirectConfigParser;
import com.privebex.sdk.config.ProductCatalog;
import com.privebex.sdk.core.CryptoBox;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.telemetry.TelemetryManager;
import com.privebex.sdk.telemetry.TelemetryQueueStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A paid order whose verification never answered is recovered, token intact, after a restart. */
@RunWith(RobolectricTestRunner.class)
public class OrderRecoveryAfterRestartTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Requests seen by verifyPurchase in call order: index 0 comes from the first process, index 1
     * from recovery.
     */
    private final List<PurchaseRequest> verified = new ArrayList<>();
    private final List<PurchaseRequest> recovered = new ArrayList<>();
    /**
     * Verify callbacks in the same order as verified, kept so the test can complete a verification
     * later.
     */
    private final List<BusinessGateway.Callback> verifyCallbacks = new ArrayList<>();
    /**
     * Every event from every dispatcher, stored as the name, a space, then the payload.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void unfinishedOrderSurvivesRestartAndIsVerifiedAndFinalized() throws Exception {
        StandInPlayStore.reset();
        StandInPlayStore.addProduct("gem_100", 990_000L, "USD");
        StandInPlayStore.payNextPurchase();
        CommonSdkConfig config = DirectConfigParser.parse("{\"googleWebClientId\":\"4711-web.apps.googleusercontent.com\","
                + "\"paymentBackendMode\":\"VERIFY_PURCHASE\",\"secureStoreEnabled\":true,"
                + "\"directGameCenter\":{\"baseUrl\":\"https://gc.dravovio.test\",\"appId\":\"gp-01\",\"appSecret\":\"k9s2\"}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // First process: paid in Play, then the verify call never answers.
        OrderContextStore store = new OrderContextStore(context);
        PurchaseFlowController flow = flow(config, activity, store, new BillingManager(context));
        flow.startPurchase("gem_100");
        idle();
        // One verify request whose callback is never called leaves the order unfinished.
        assertEquals(1, verified.size());
        String token = verified.get(0).purchaseToken;
        assertFalse(token.isEmpty());
        // With secureStoreEnabled the stored row keeps the token sealed; the raw token must not
        // appear inside it.
        String sealed = store.loadUnfinished().get(0).purchaseTokenSealed;
        assertFalse(sealed.contains(token));
        // Closing the store ends the first process's use of it. The second process opens new
        // instances on the same context and must find the row there.
        store.close();

        // Second process: everything rebuilt, the store reopened on the same context.
        BillingManager billing = new BillingManager(context);
        // The engine gets its own store instance, so the row has to be read back from what the
        // first process persisted.
        flow = flow(config, activity, new OrderContextStore(context), billing);
        OrderRecoveryEngine engine = new OrderRecoveryEngine(config, billing, new OrderContextStore(context), flow, telemetry(config));
        final boolean[] done = new boolean[1];
        // Records whether recovery reported success; the code is ignored.
        engine.runStartupRecovery((ok, code) -> done[0] = ok);
        idle();
        assertTrue(done[0]);
        assertEquals(2, verified.size()); // Play's restored purchase, matched to the row by token hash
        // The restored purchase and the unsealed row both carry the original token.
        assertEquals(token, verified.get(1).purchaseToken);
        assertEquals(1, recovered.size()); // the unfinished row itself, unsealed again
        assertEquals(token, recovered.get(0).purchaseToken);

        // Answers only the second verify call, the recovered one, as paid with a reward; the first
        // callback stays unanswered.
        verifyCallbacks.get(1).onResult(BusinessResult.success(Json.object()
                .put("verified", true).put("status", "paid").put("reward", Json.object().put("gems", 100))));
        idle();
        String key = null;
        // Takes the transactionKey from the last PurchaseVerified event; 17 is the length of
        // "PurchaseVerified " including its space.
        for (String e : events) if (e.startsWith("PurchaseVerified ")) key = new JSONObject(e.substring(17)).getString("transactionKey");
        flow.finishPurchase(key, true);
        idle();
        // Finalized in Play and kept as an audit row: finishing again reports COMPLETED, not NOT_FOUND.
        flow.finishPurchase(key, true);
        idle();
        // Only the newest event is checked, which is the PurchaseFinished from the second finish.
        String last = events.get(events.size() - 1);
        assertTrue(last, last.startsWith("PurchaseFinished ") && last.contains("\"finalizationState\":\"COMPLETED\""));
        // A further recovery run must find nothing left, so the verify and recover counts stay at
        // 2 and 1.
        engine.runStartupRecovery((ok, code) -> { });
        idle();
        assertEquals(2, verified.size());
        assertEquals(1, recovered.size());
    }

    /**
     * Builds a flow with its own dispatcher feeding the shared events list, the given store and
     * billing, a CryptoBox that follows secureStoreEnabled, the recording gateway and a
     * one-product catalog for gem_100.
     */
    private PurchaseFlowController flow(CommonSdkConfig config, Activity activity, OrderContextStore store,
                                        BillingManager billing) {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.addListener((name, payload) -> events.add(name + " " + payload));
        PurchaseFlowController flow = new PurchaseFlowController(config, dispatcher, () -> activity, billing, store,
                new CryptoBox(context, config.secureStoreEnabled), gateway(), telemetry(config),
                ProductCatalog.parse("{\"products\":[{\"key\":\"gems\",\"productId\":\"gem_100\",\"productKind\":\"consumable\"}]}"));
        // Billing is initialized and the looper drained, so its setup has run before the flow is
        // used.
        billing.initialize();
        idle();
        return flow;
    }

    private TelemetryManager telemetry(CommonSdkConfig config) {
        // Each call makes a TelemetryManager with a dispatcher of its own, so telemetry events
        // never enter the events list.
        return new TelemetryManager(config, new EventDispatcher(), null, new TelemetryQueueStore(context),
                new SdkPreferences(context), null);
    }

    private static void idle() {
        // Runs every task already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BusinessGateway gateway() {
        // Records verify and recover requests and never answers them itself; every other call
        // throws, so an unexpected call fails the test.
        return new BusinessGateway() {
            @Override public void verifyPurchase(PurchaseRequest r, Callback cb) { verified.add(r); verifyCallbacks.add(cb); }
            @Override public void recoverPurchase(PurchaseRequest r, Callback cb) { recovered.add(r); }
            @Override public void loadLegalDocuments(String type, Callback cb) { throw new UnsupportedOperationException(); }
            @Override public void loginWithGoogle(String id, String at, String code, boolean link, Callback cb) { throw new UnsupportedOperationException(); }
            @Override public void refreshSession(String token, Callback cb) { throw new UnsupportedOperationException(); }
            @Override public void redeemCode(String code, Callback cb) { throw new UnsupportedOperationException(); }
            @Override public void createOrder(String p, String s, Callback cb) { throw new UnsupportedOperationException(); }
            @Override public void submitPurchase(String o, String p, String t, String g, Callback cb) { throw new UnsupportedOperationException(); }
            @Override public void queryOrder(String o, Callback cb) { throw new UnsupportedOperationException(); }
        };
    }
}
