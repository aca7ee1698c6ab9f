/*
 * Drives BootstrapStateMachine alone through startup rounds that end blocked. The gateway stores
 * the legal and login callbacks and never answers by itself, so the test decides when, or whether,
 * each backend step completes, and moves the main looper clock by exact durations to reach the
 * timers. The other collaborators are inert: a session store that always reports user u1 as signed
 * in, a UI delegate that draws nothing and a host that ignores billing, cloud sync and recovery.
 * The listener keeps each BootstrapBlocked payload and each BootstrapProgress status key, which
 * are checked against the app's string resources.
 */
package com.privebex.sdk.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.auth.GoogleIdClient;
import com.privebex.sdk.auth.SessionInfo;
import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.common.PurchaseRequest;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.config.DirectConfigParser;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.UiModuleBridge;
import com.privebex.sdk.legal.LegalRepository;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Startup rounds that end blocked: the watchdog's shared pre-login budget, and the general copy. */
@RunWith(RobolectricTestRunner.class)
public class BootstrapStartupBlockTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<JSONObject> blocked = new ArrayList<>();
    private final List<String> stageKeys = new ArrayList<>();
    /**
     * Set when the machine asks the gateway for legal documents or a login; the test answers
     * through them.
     */
    private BusinessGateway.Callback legalCallback;
    private BusinessGateway.Callback loginCallback;

    @Test
    public void stalledPreLoginRoundIsBlockedByWatchdogAfterSharedBudget() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonSdkConfig config = config();
        // Runnable::run runs sign-in work on the calling thread, so the sign-in below completes
        // without a background executor.
        GoogleIdClient google = new GoogleIdClient(context, config, Runnable::run, () -> activity);
        // An earlier launch signed in interactively, so this start signs in silently.
        google.signInInteractively((token, nonce, outcome) -> { });
        idle(Duration.ZERO);
        BootstrapStateMachine machine = machine(config, google);

        // true means a new round started.
        assertTrue(machine.bootstrap());
        idle(Duration.ofSeconds(34)); // legal answers just inside its own 35 s step budget
        // An empty document list is enough because the config sets allowLoginWhenNoLegalDocument.
        legalCallback.onResult(BusinessResult.success(Json.object().put("documents", new org.json.JSONArray())));
        idle(Duration.ZERO);
        assertTrue(loginCallback != null); // silent token in hand, backend auth now stalls
        // Clock trace: the legal answer came at 34 s, so this reaches 59 s since the round began,
        // still signing in.
        idle(Duration.ofSeconds(25));
        assertEquals(BootstrapStage.SILENT_SIGNING_IN, machine.currentStage());
        assertTrue(blocked.isEmpty());

        // 60 s after the round began the watchdog fires, although each step is still in budget.
        idle(Duration.ofSeconds(2));
        // At 61 s the round is blocked before login.
        assertEquals(BootstrapStage.BLOCKED_PRE_LOGIN, machine.currentStage());
        idle(Duration.ofSeconds(15)); // the auth step timeout is cleared, no second block
        // The clock is now at 76 s, and there is still exactly one block event.
        assertEquals(1, blocked.size());
        JSONObject event = blocked.get(0);
        assertEquals("STARTUP_TIMEOUT", event.getString("errorCode"));
        assertTrue(event.getBoolean("retryable"));
        // The timeout has its own title key, unlike the general title used below for the loss of
        // the UI.
        assertNotEquals("chsdk_bootstrap_error_title", event.getString("errorTitleKey"));
        assertResolvable(event.getString("errorTitleKey"));
        assertResolvable(event.getString("errorTipKey"));
        assertTrue(stageKeys.contains("silent_signing_in") && stageKeys.contains("blocked_pre_login"));
        // Every stage key reported resolves to a chsdk_stage_ string resource.
        for (String key : stageKeys) assertResolvable("chsdk_stage_" + key);
        machine.shutdown();
    }

    @Test
    public void uiLossBlocksWithTheGeneralCopyAndTheLateLegalResultIsDropped() throws Exception {
        CommonSdkConfig config = config();
        // No activity is supplied; this round is blocked before any sign-in is needed.
        BootstrapStateMachine machine = machine(config, new GoogleIdClient(context, config, Runnable::run, () -> null));
        assertTrue(machine.bootstrap());
        // The UI module reporting its surface lost blocks the round at once, with the code it
        // gave.
        UiModuleBridge.reportUiUnavailable("UI_SURFACE_LOST", "test");
        idle(Duration.ZERO);
        assertEquals(1, blocked.size());
        assertEquals("UI_SURFACE_LOST", blocked.get(0).getString("errorCode"));
        assertEquals("chsdk_bootstrap_error_title", blocked.get(0).getString("errorTitleKey"));
        assertEquals("chsdk_bootstrap_error_tip", blocked.get(0).getString("errorTipKey"));
        // The legal load still pending at the block answers late: the round stays blocked.
        legalCallback.onResult(BusinessResult.success(Json.object().put("documents", new org.json.JSONArray())));
        idle(Duration.ZERO);
        // The late legal answer does not move the machine on; it stays blocked.
        assertEquals(BootstrapStage.BLOCKED_PRE_LOGIN, machine.currentStage());
        machine.shutdown();
    }

    private CommonSdkConfig config() {
        // allowLoginWhenNoLegalDocument lets a round go on to login after an empty legal list.
        return DirectConfigParser.parse("{\"googleWebClientId\":\"4711-web.apps.googleusercontent.com\","
                + "\"allowLoginWhenNoLegalDocument\":true,"
                + "\"directGameCenter\":{\"baseUrl\":\"https://gc.dravovio.test\",\"appId\":\"gp-01\",\"appSecret\":\"k9s2\"}}");
    }

    private BootstrapStateMachine machine(CommonSdkConfig config, GoogleIdClient google) {
        // A fresh dispatcher per machine, so only this machine's events reach the lists.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.addListener(new PriveBexSdkListener() {
            @Override public void onEvent(String name, String payload) {
                JSONObject json = Json.parse(payload);
                if ("BootstrapBlocked".equals(name)) blocked.add(json);
                if ("BootstrapProgress".equals(name)) stageKeys.add(json.optString("statusKey"));
            }
        });
        final PriveBexSdkUiDelegate ui = new PriveBexSdkUiDelegate() {
            @Override public void showBootstrapProgress(String json) { }
            @Override public void showBootstrapError(String json) { }
            @Override public void dismissBootstrapUi() { }
            @Override public void showTerms(String json) { }
            @Override public void showLogin(String json) { }
            @Override public void showTip(String json) { }
            @Override public void setInteractionBlocked(boolean on, String reason) { }
        };
        BusinessGateway gateway = gateway();
        // One gateway serves both the LegalRepository and the login calls, so both callbacks land
        // in the fields above; the locale supplier always returns en.
        return new BootstrapStateMachine(config, dispatcher, new SdkPreferences(context), signedInSession(),
                new LegalRepository(gateway), google, () -> ui, () -> "en", gateway, new BootstrapStateMachine.Host() {
                    @Override public void onStageChanged(BootstrapStage stage) { }
                    @Override public void onBillingInitialize(BootstrapStateMachine.BillingInitCallback cb) { }
                    @Override public void onCloudInitialSync(BootstrapStateMachine.CloudSyncCallback cb) { }
                    @Override public void onStartupRecovery(BootstrapStateMachine.RecoveryCallback cb) { }
                    @Override public void onReady() { }
                });
    }

    private void assertResolvable(String key) {
        // getIdentifier returns 0 for a missing resource; the key itself is the failure message.
        assertNotEquals(key, 0, context.getResources().getIdentifier(key, "string", context.getPackageName()));
    }

    private static void idle(Duration duration) {
        // Moves the looper clock forward by the duration and runs every task due by then;
        // Duration.ZERO runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static SessionStore signedInSession() { // a session kept from the earlier launch
        return new SessionStore() {
            // Signed in whatever the time, so the machine takes the silent sign-in path.
            @Override public boolean isSignedIn(long now) { return true; }
            @Override public void saveAuthenticated(SessionInfo session) { }
            @Override public void clear() { }
            @Override public String getUserId() { return "u1"; }
            @Override public String getTelemetryUserId() { return "u1"; }
            @Override public String getDisplayName() { return ""; }
        };
    }

    private BusinessGateway gateway() {
        return new BusinessGateway() {
            // Keeps the latest callback; every other gateway call is accepted and never answered.
            @Override public void loadLegalDocuments(String type, Callback cb) { legalCallback = cb; }
            @Override public void loginWithGoogle(String id, String at, String code, boolean link, Callback cb) { loginCallback = cb; }
            @Override public void refreshSession(String t, Callback cb) { }
            @Override public void redeemCode(String c, Callback cb) { }
            @Override public void verifyPurchase(PurchaseRequest r, Callback cb) { }
            @Override public void createOrder(String p, String s, Callback cb) { }
            @Override public void submitPurchase(String o, String p, String t, String g, Callback cb) { }
            @Override public void queryOrder(String o, Callback cb) { }
            @Override public void recoverPurchase(PurchaseRequest r, Callback cb) { }
        };
    }
}
