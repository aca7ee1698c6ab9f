/*
 * Runs host-facing jobs of the SDK end to end, through the bridge and the built-in UI that
 * SdkTestBase sets up: sign-out and restart, exit requests, tips, connectivity status, UI
 * configuration, log forwarding and the host lifecycle callbacks. Each test reads the events the
 * bridge passes to the game from the shared events list. It reads them at once where the SDK
 * answers synchronously, or through await, which advances the main looper with real time. The
 * private helpers search the activity's decor view for the SDK overlay root or for a view showing
 * given text.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.restart.AppRestartBridge;
import com.privebex.sdk.restart.RestartTrampolineActivity;
import com.privebex.sdk.ui.PriveBexSdkUiRoot;
import com.privebex.sdk.ui.R;
import com.privebex.sdk.unity.PriveBexSdkUnityBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J12–J18: sign-out and restart, exit, tips, connectivity, UI configuration, SdkLog, host lifecycle. */
public class SessionAndHostJobsTest extends SdkTestBase {

    @Test
    public void signOutForgetsTheSessionAndSignOutAndRestartStartsTheTrampoline() throws Exception {
        // startToReady(true) accepts the terms and signs in, so the signOut below starts from a
        // real session.
        startToReady(true);
        assertTrue(bridge.signOut());
        assertFalse(bridge.isSignedIn());
        // Sign-out also leaves the SDK uninitialized, so a new bridge and a new initialize are
        // needed to start again.
        assertFalse(PriveBexSdk.isInitialized());

        events.clear();
        newBridge();
        bridge.initialize(activity, config(""));
        bridge.bootstrap();
        // With the session forgotten, bootstrap goes straight to an interactive login and never
        // tries the silent path.
        await(() -> loginState("interactive_required"));
        assertFalse(loginState("silent_signing_in"));
        assertFalse(bridge.isSignedIn());

        com.solroria.restart.AppRestartBridgeTest.launcherActivity();
        // AppRestartBridge keeps its restart flag for the whole JVM run: start from a clear flag and
        // put the previous value back, so this test and the restart bridge tests hold in any order.
        Field scheduled = AppRestartBridge.class.getDeclaredField("restartScheduled");
        scheduled.setAccessible(true);
        boolean before = scheduled.getBoolean(null);
        scheduled.setBoolean(null, false);
        try {
            assertTrue(bridge.signOutAndRestart());
            assertFalse(PriveBexSdk.isInitialized());
            // The restart goes through RestartTrampolineActivity, started from the host activity,
            // which is then finishing.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(RestartTrampolineActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            scheduled.setBoolean(null, before);
        }
        // The process exit is posted 120 ms later: the main looper is not run again in this test.
    }

    @Test
    public void exitRequestReachesTheGameAndTheErrorPanelExitEndsTheHost() throws Exception {
        // Pointing both base URLs at port 1 leaves the backend unreachable, so the legal document
        // load fails once bootstrap runs.
        bridge.initialize(activity, config("").replace("localhost:" + server.port(), "localhost:1"));
        // An exit asked for by the game comes back to it with the reason it gave, even before
        // bootstrap.
        bridge.requestBootstrapExit("game_menu");
        assertEquals("game_menu", awaitEvent("BootstrapExitRequested").getString("reason"));

        events.clear();
        bridge.bootstrap();
        assertEquals("LEGAL_LOAD_FAILED", awaitEvent("BootstrapBlocked").getString("errorCode"));
        // Runs the posted UI work so the error panel and its exit button are in the view tree
        // before the click.
        idle();
        find(activity.getString(R.string.chsdk_exit)).performClick();
        assertEquals("user_exit", awaitEvent("BootstrapExitRequested").getString("reason"));
        // The panel's exit does more than report: it finishes the host activity and kills the
        // process, which ShadowProcess records.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void showTipReachesTheTipLayerForItsKeyOnly() throws Exception {
        bridge.initialize(activity, config(""));
        // Free text is not shown as a tip; only a string resource key is resolved and displayed.
        PriveBexSdk.showTip("free text");
        idle();
        assertNull(find("free text"));
        PriveBexSdk.showTip("chsdk_terms_required_hint");
        idle();
        assertTrue(find(activity.getString(R.string.chsdk_terms_required_hint)).isShown());
    }

    @Test
    public void connectivityStatusShowsTheServerUpOnceBootstrapStartsTheProbe() throws Exception {
        bridge.initialize(activity, config(""));
        // Before bootstrap no probe has run, so the server status is still unknown.
        assertEquals("unknown", new JSONObject(PriveBexSdk.getConnectivityStatus()).getString("serverStatus"));
        bridge.bootstrap();
        await(() -> PriveBexSdk.getConnectivityStatus().contains("\"serverStatus\":\"up\""));
    }

    @Test
    public void uiConfigurationFollowsTheConfigAndTheLocaleProviderIsAskedForTheLegalBundle() throws Exception {
        // The extra fields start with a comma because config() appends them right after the
        // telemetry object, inside the outer braces.
        bridge.initialize(activity, config(",\"locale\":\"fr-FR\",\"requireAgreementCheckbox\":false,"
                + "\"ui\":{\"themeAsset\":\"config/t.json\",\"stringsOverrideAsset\":\"config/s.json\"}"));
        JSONObject ui = new JSONObject(PriveBexSdk.getUiConfiguration());
        assertEquals("config/t.json", ui.getString("themeAsset"));
        assertEquals("config/s.json", ui.getString("stringsOverrideAsset"));
        assertEquals("fr-FR", ui.getString("locale"));
        assertFalse(ui.getBoolean("requireAgreementCheckbox"));

        List<String> asked = new CopyOnWriteArrayList<>();
        PriveBexSdk.setLocaleProvider(() -> {
            asked.add("de-DE");
            return "de-DE";
        });
        bridge.bootstrap();
        awaitEvent("TermsRequired");
        // The provider set after initialize is still asked during bootstrap, before the terms are
        // required.
        assertFalse(asked.isEmpty());
    }

    @Test
    public void warningsReachHostListenersAsSdkLogUntilRemovedOrShutDown() throws Exception {
        bridge.initialize(activity, config(""));
        List<String> mine = new CopyOnWriteArrayList<>();
        PriveBexSdkListener own = (type, payload) -> {
            if (type.equals("SdkLog")) mine.add(payload);
        };
        PriveBexSdk.addListener(own);
        // The warning reaches the listeners synchronously: lastPayload is read with no await and
        // already holds the SdkLog event.
        SdkLogger.w("disk nearly full");
        JSONObject log = new JSONObject(lastPayload("SdkLog"));
        assertEquals("warn", log.getString("level"));
        assertEquals("disk nearly full", log.getString("message"));
        // Both the bridge's listener and the added one receive the same log.
        assertEquals(1, mine.size());

        PriveBexSdk.removeListener(own);
        SdkLogger.e("disk full", null);
        assertEquals("error", new JSONObject(lastPayload("SdkLog")).getString("level"));
        // After removeListener only the bridge still receives logs, so the own list stays at one
        // entry.
        assertEquals(1, mine.size());

        PriveBexSdk.shutdown();
        events.clear();
        SdkLogger.w("after shutdown");
        // After shutdown not even the bridge's listener gets the log, so no SdkLog event appears.
        assertNull(lastPayload("SdkLog"));
    }

    @Test
    public void hostStopSavesTheDirtyCloudAndDestroyDetachesTheHost() throws Exception {
        startToReady(true);
        bridge.setSnapshotProvider(new FixedSave("{\"coins\":5}"));
        bridge.markCloudDirty("coins");
        // Pause and then stop, in the order the activity lifecycle delivers them.
        bridge.onHostPause();
        bridge.onHostStop();
        idle();
        // Saved at once on stop, not after the 10 s debounce of markCloudDirty.
        assertEquals("SAVING", new JSONObject(lastPayload("CloudSyncStateChanged")).getString("state"));
        // The save then completes and the state returns to IDLE, with the cached remote snapshot
        // holding the provider's data.
        await(() -> lastPayload("CloudSyncStateChanged").contains("IDLE"));
        assertEquals(5, new JSONObject(bridge.getCachedRemoteSnapshot()).getInt("coins"));

        assertNotNull(overlay());
        // Destroy removes the overlay root from the decor view and detaches the host, so a
        // purchase started afterwards fails for lack of an activity.
        bridge.onHostDestroy();
        assertNull(overlay());
        bridge.startPurchase("gems_100");
        assertEquals("ACTIVITY_UNAVAILABLE", awaitEvent("PurchaseStartFailed").getString("errorCode"));
    }

    /**
     * Matches the state as a quoted string inside a LoginStateChanged payload, so a state name
     * does not match as part of a longer one.
     */
    private boolean loginState(String state) {
        return events.stream().anyMatch(e -> e[0].equals("LoginStateChanged") && e[1].contains("\"" + state + "\""));
    }

    /**
     * Runs only the tasks already due on the main looper, without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks only the direct children of the decor view, where the overlay root is attached.
     */
    private View overlay() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof PriveBexSdkUiRoot) return decor.getChildAt(i);
        }
        return null;
    }

    /**
     * Searches the whole window of the test activity.
     */
    private View find(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** A game save that always holds the same state. */
    private static final class FixedSave
            implements PriveBexSdkUnityBridge.UnitySnapshotProvider {
        private final String snapshot;

        FixedSave(String snapshot) {
            this.snapshot = snapshot;
        }

        /**
         * Returns the same JSON on every build; applying is ignored and migration returns the
         * payload unchanged.
         */
        @Override public String buildSnapshot() { return snapshot; }
        @Override public void applySnapshot(String payload) { }
        @Override public String migrateSnapshot(String payload) { return payload; }
    }
}
