/*
 * Drives the SDK through its Unity bridge and checks the events a game receives for purchases,
 * redeem codes, cloud saves and telemetry. The helpers clear the recorded events before an action
 * and then wait for a named event, so an event from an earlier step cannot satisfy a later check.
 * Save serves as the snapshot provider and can pause mid-build on latches, so an edit can land
 * while an upload runs. Several tests shut the SDK down and build a new bridge to check what
 * carries over into the next start.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.android.billingclient.api.StandInPlayStore;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.telemetry.TelemetryEvent;
import com.privebex.sdk.telemetry.TelemetryQueueStore;
import com.privebex.sdk.telemetry.TelemetryRetryJobService;
import com.privebex.sdk.unity.PriveBexSdkUnityBridge;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Purchases, order recovery, cloud save, redeem codes and telemetry as a game uses them (J7-J11). */
public class CommerceAndDataJobsTest extends SdkTestBase {

    /**
     * Parses the payload of every recorded event with that name, in the order recorded; each entry
     * holds the name first and the payload second.
     */
    private List<JSONObject> all(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String[] e : events) if (e[0].equals(name)) found.add(new JSONObject(e[1]));
        return found;
    }

    /**
     * Clears the recorded events before running the action, so the wait can only match an event
     * that follows the action.
     */
    private JSONObject after(Runnable action, String name) throws Exception {
        events.clear();
        action.run();
        return awaitEvent(name);
    }

    /**
     * String.valueOf turns a missing payload into "null", so the check returns false instead of
     * throwing.
     */
    private boolean lastIs(String name, String fragment) {
        return String.valueOf(lastPayload(name)).contains(fragment);
    }

    @Test
    public void purchasesAreVerifiedFinishedOrRefusedAsTheGameSeesThem() throws Exception {
        startToReady(true);
        assertTrue(bridge.canUsePayments());
        assertEquals("$0.99", bridge.getLocalizedProductPrice("gems_100"));
        // An unknown product is refused at start with PURCHASE_START_FAILED, not with a cancel.
        assertEquals("PAYMENT_PRODUCT_INVALID", after(() -> bridge.startPurchase("no_such_product"),
                SdkEvents.PURCHASE_START_FAILED).getString("errorCode"));
        // Unpaid by default: the buyer cancels.
        assertEquals("gems_100", after(() -> bridge.startPurchase("gems_100"), SdkEvents.PURCHASE_CANCELED).getString("productId"));
        // The next purchase stays pending. The test then waits for the payment UI to report it is
        // hidden, which shows the pending purchase freed the flow.
        StandInPlayStore.makeNextPurchasePending();
        after(() -> bridge.startPurchase("gems_100"), SdkEvents.PURCHASE_PENDING);
        await(() -> lastIs(SdkEvents.PAYMENT_UI_STATE_CHANGED, "\"visible\":false"));

        // A pending payment frees the flow; a second start while this one runs is refused.
        StandInPlayStore.payNextPurchase();
        // Two starts run back to back: the second is refused while the first is running, so
        // exactly one failure is expected and only gems_100 is verified.
        JSONObject verified = after(() -> {
            bridge.startPurchase("gems_100");
            bridge.startPurchase("remove_ads");
        }, SdkEvents.PURCHASE_VERIFIED);
        List<JSONObject> failed = all(SdkEvents.PURCHASE_START_FAILED);
        assertEquals(1, failed.size());
        assertEquals("PURCHASE_BUSY", failed.get(0).getString("errorCode"));
        assertEquals("gems_100", verified.getString("productId"));
        // The first payment UI event shows the blocker and the last hides it.
        List<JSONObject> blocker = all(SdkEvents.PAYMENT_UI_STATE_CHANGED);
        assertTrue(blocker.get(0).getBoolean("visible"));
        assertFalse(blocker.get(blocker.size() - 1).getBoolean("visible"));

        // Not handled by the game: the result is delivered again, then finished once handled.
        String key = verified.getString("transactionKey");
        // Finishing with false reports NOT_FINISHED and leaves the purchase to be delivered again.
        assertEquals("NOT_FINISHED", after(() -> bridge.finishPurchase(key, false),
                SdkEvents.PURCHASE_FINISHED).getString("finalizationState"));
        // An empty action just clears the events and waits for that second delivery.
        assertEquals(key, after(() -> { }, SdkEvents.PURCHASE_VERIFIED).getString("transactionKey"));
        JSONObject finished = after(() -> bridge.finishPurchase(key, true), SdkEvents.PURCHASE_FINISHED);
        assertEquals(key, finished.getString("transactionKey"));
        assertEquals("COMPLETED", finished.getString("finalizationState"));
        // A key the SDK does not know reports NOT_FOUND rather than failing.
        assertEquals("NOT_FOUND", after(() -> bridge.finishPurchase("purchase:unknown", true),
                SdkEvents.PURCHASE_FINISHED).getString("finalizationState"));
    }

    @Test
    public void paidButUnfinishedPurchaseIsDeliveredAgainOnResumeAndAtTheNextStart() throws Exception {
        startToReady(true);
        StandInPlayStore.payNextPurchase();
        String key = after(() -> bridge.startPurchase("gems_100"), SdkEvents.PURCHASE_VERIFIED).getString("transactionKey");
        // The game crashed before finishing it: a later resume delivers it again...
        assertEquals(key, after(() -> {
            // A pause and resume pair is enough to deliver the unfinished purchase again.
            bridge.onHostPause();
            bridge.onHostResume();
        }, SdkEvents.PURCHASE_VERIFIED).getString("transactionKey"));

        // ...and so does the next start.
        PriveBexSdk.shutdown();
        events.clear();
        newBridge();
        startToReady(false);
        assertEquals(key, awaitEvent(SdkEvents.PURCHASE_VERIFIED).getString("transactionKey"));
        // Finishing with true ends the re-deliveries; the test waits for COMPLETED.
        bridge.finishPurchase(key, true);
        await(() -> lastIs(SdkEvents.PURCHASE_FINISHED, "\"COMPLETED\""));
    }

    /** A game save held by the test, handed over as Unity's snapshot provider. */
    private static final class Save implements PriveBexSdkUnityBridge.UnitySnapshotProvider {
        /**
         * local holds the current save. applied records each payload the SDK applies, and building
         * and release are the optional latches that pause buildSnapshot.
         */
        final AtomicReference<String> local;
        final List<String> applied = new ArrayList<>();
        volatile CountDownLatch building, release;
        Save(String json) { local = new AtomicReference<>(json); }
        @Override public String buildSnapshot() {
            String snapshot = local.get();
            // release is read once. When it is set, the build signals building and blocks for up
            // to 5 seconds. The snapshot was taken before blocking, so an edit made during the
            // wait is not in it.
            CountDownLatch gate = release;
            if (gate != null) {
                building.countDown();
                try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            }
            return snapshot;
        }
        /**
         * Applying a snapshot also makes it the local save, so later uploads send the merged data.
         */
        @Override public void applySnapshot(String payload) { applied.add(payload); local.set(payload); }
        @Override public String migrateSnapshot(String payload) { return payload; }
    }

    /**
     * The provider is set after initialize but before resume and bootstrap. Only a first start
     * waits for the terms gate, accepts it and logs in, and every start waits for BOOTSTRAP_READY.
     */
    private void start(String configJson, Save save, boolean firstStart) throws Exception {
        bridge.initialize(activity, configJson);
        if (save != null) bridge.setSnapshotProvider(save);
        bridge.onHostResume();
        bridge.bootstrap();
        if (firstStart) {
            awaitEvent(SdkEvents.TERMS_REQUIRED);
            bridge.acceptLegalDocuments();
            bridge.loginInteractive();
        }
        awaitEvent(SdkEvents.BOOTSTRAP_READY);
    }

    @Test
    public void cloudSaveUploadsAndTheNextStartMergesByTheRules() throws Exception {
        Save first = new Save("{\"coins\":50,\"level\":3,\"unlocked\":{\"forest\":true,\"cave\":false},\"name\":\"Ann\"}");
        start(config(",\"cloudSaveDebounceSeconds\":1"), first, true);
        events.clear();
        bridge.saveCloudNow("manual");
        await(() -> lastIs(SdkEvents.CLOUD_SYNC_STATE_CHANGED, "IDLE"));
        assertEquals(first.local.get(), bridge.getCachedRemoteSnapshot());

        // The value 50 appears only once in this save, so the replace changes just coins.
        first.local.set(first.local.get().replace("50", "80"));
        assertEquals("DIRTY", after(() -> bridge.markCloudDirty("coins"), SdkEvents.CLOUD_SYNC_STATE_CHANGED).getString("state"));
        // The state goes to DIRTY at once and returns to IDLE only after the 1-second debounce
        // upload.
        await(() -> lastIs(SdkEvents.CLOUD_SYNC_STATE_CHANGED, "IDLE")); // after the debounce
        assertEquals(80, new JSONObject(bridge.getCachedRemoteSnapshot()).getInt("coins"));

        // A reinstall caches no server copy: a save after a failed initial load (no snapshot
        // provider yet) is merged with the server's save instead of overwriting it.
        PriveBexSdk.shutdown();
        // Removing the cached remote snapshot makes this start look like a fresh install.
        new SdkPreferences(activity).remove(SdkPreferences.KEY_LAST_REMOTE_SNAPSHOT);
        events.clear();
        newBridge();
        Save second = new Save("{\"coins\":20,\"level\":5,\"unlocked\":{\"forest\":false,\"cave\":true},\"hat\":\"red\"}");
        // No provider is set at start, so the initial load cannot apply anything; the provider is
        // attached afterwards.
        start(config(",\"cloudSaveDebounceSeconds\":1"), null, false);
        bridge.setSnapshotProvider(second);
        bridge.saveCloudNow("manual");
        await(() -> lastIs(SdkEvents.CLOUD_SYNC_STATE_CHANGED, "IDLE"));

        // The next start holds other local progress: merged by the rules, then applied.
        PriveBexSdk.shutdown();
        events.clear();
        newBridge();
        start(config(",\"cloudSaveDebounceSeconds\":1"), second, false);
        assertEquals(1, second.applied.size());
        JSONObject merged = new JSONObject(second.applied.get(0));
        // The expected merge of the server save (coins 80, level 3, forest true) and the local
        // save (coins 20, level 5, cave true) keeps the larger number on each side and sets a flag
        // true if either side has it true.
        assertEquals(80, merged.getInt("coins"));
        assertEquals(5, merged.getInt("level"));
        assertTrue(merged.getJSONObject("unlocked").getBoolean("forest"));
        assertTrue(merged.getJSONObject("unlocked").getBoolean("cave"));
        assertEquals("red", merged.getString("hat")); // unmatched: the local value first,
        assertEquals("Ann", merged.getString("name")); // the remote one where local has none

        // An edit made while an upload is running is not taken as saved by that upload.
        CountDownLatch release = new CountDownLatch(1);
        second.building = new CountDownLatch(1);
        second.release = release;
        bridge.saveCloudNow("manual");
        assertTrue(second.building.await(5, TimeUnit.SECONDS));
        // Cleared before the edit so that the follow-up build does not block too.
        second.release = null;
        second.local.set("{\"coins\":99,\"level\":5}");
        bridge.markCloudDirty("coins");
        release.countDown();
        // Only an upload after the edit can put 99 in the cached remote copy, so this shows the
        // edit was not counted as saved by the paused upload.
        await(() -> bridge.getCachedRemoteSnapshot().contains("99") && lastIs(SdkEvents.CLOUD_SYNC_STATE_CHANGED, "IDLE"));
    }

    @Test
    public void redeemCodesGrantTheirRewardAndReportRefusals() throws Exception {
        startToReady(true);
        events.clear();
        // The second call arrives while the first is running, so its REDEEM_BUSY result is
        // recorded before the first call's reward.
        bridge.redeemCode("WELCOME2026");
        bridge.redeemCode("WELCOME2026"); // while the first one runs
        await(() -> events.stream().filter(e -> e[0].equals(SdkEvents.REDEEM_RESULT)).count() == 2);
        assertEquals("REDEEM_BUSY", all(SdkEvents.REDEEM_RESULT).get(0).getString("errorCode"));
        assertEquals("{\"coins\":500}", all(SdkEvents.REDEEM_RESULT).get(1).getString("rewardJson"));
        JSONObject once = after(() -> bridge.redeemCode("ONCEONLY"), SdkEvents.REDEEM_RESULT);
        assertTrue(once.getBoolean("ok"));
        assertEquals("{\"coins\":100,\"item\":\"starter_sword\"}", once.getString("rewardJson"));
        // ONCEONLY is refused here because the earlier call used it; each pair holds a code and
        // its expected message.
        for (String[] c : new String[][] {{"ONCEONLY", "code used up"}, {"NO_SUCH_CODE", "unknown code"}}) {
            JSONObject refused = after(() -> bridge.redeemCode(c[0]), SdkEvents.REDEEM_RESULT);
            // The ok flag, error code and message are joined into one string so a single assertion
            // checks all three.
            assertEquals("false SERVER_REJECTED " + c[1], refused.getBoolean("ok") + " "
                    + refused.getString("errorCode") + " " + refused.getString("message"));
        }
    }

    @Test
    public void trackedAndBuiltInEventsAreFlushedAndAFailedFlushSchedulesTheRetryJob() throws Exception {
        // No periodic or threshold flush here: only flushTelemetry sends.
        start(config("").replace("\"eventKey\"", "\"flushIntervalSeconds\":3600,\"flushThreshold\":50,\"eventKey\""), null, true);
        // A bad event name and a sensitive field are both rejected with a TELEMETRY_STATE_CHANGED
        // error, not queued.
        assertEquals("TELEMETRY_EVENT_INVALID", after(() -> bridge.trackEvent("Bad Name", "{}"),
                SdkEvents.TELEMETRY_STATE_CHANGED).getString("errorCode"));
        assertEquals("TELEMETRY_SENSITIVE_FIELD", after(() -> bridge.trackEvent("profile", "{\"email\":\"a@b.c\"}"),
                SdkEvents.TELEMETRY_STATE_CHANGED).getString("errorCode"));
        TelemetryQueueStore queue = new TelemetryQueueStore(activity);
        // Passing Long.MAX_VALUE as the due time counts every queued event as due; the wait lasts
        // until the built-in sdk_bootstrap_ready event is queued.
        await(() -> queue.peekDue(Long.MAX_VALUE, 50).stream().anyMatch(r -> r.name.equals("sdk_bootstrap_ready")));

        // Tracked right before the flush, and sent with the built-in events.
        events.clear();
        bridge.trackEvent("level_up", "{\"level\":2}");
        bridge.flushTelemetry();
        await(() -> lastIs(SdkEvents.TELEMETRY_STATE_CHANGED, "\"flushed\""));
        // After the flush, the queue holds no events, including the one tracked just before it.
        assertEquals(0, awaitEvent(SdkEvents.TELEMETRY_STATE_CHANGED).getInt("queuedCount"));

        // With the server stopped, the flush fails: the event stays queued and one pending job of
        // TelemetryRetryJobService is expected.
        server.stop();
        events.clear();
        bridge.trackEvent("level_up", "{\"level\":3}");
        bridge.flushTelemetry();
        await(() -> lastIs(SdkEvents.TELEMETRY_STATE_CHANGED, "\"retrying\""));
        assertEquals("TELEMETRY_UNAVAILABLE", awaitEvent(SdkEvents.TELEMETRY_STATE_CHANGED).getString("errorCode"));
        assertEquals(1, queue.count());
        List<JobInfo> jobs = ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(TelemetryRetryJobService.class.getName(), jobs.get(0).getService().getClassName());
    }

    @Test
    public void shutdownStopsThePeriodicFlushOfTheOldRuntime() throws Exception {
        // With a 1-second flush interval, a running flush would send the event queued after
        // shutdown.
        start(config("").replace("\"eventKey\"", "\"flushIntervalSeconds\":1,\"eventKey\""), null, true);
        PriveBexSdk.shutdown();
        TelemetryQueueStore queue = new TelemetryQueueStore(activity);
        queue.enqueue(new TelemetryEvent("after_shutdown", "device", "", "{}", "", System.currentTimeMillis()));
        // 2.5 seconds spans more than two intervals, yet the event must still be queued.
        long until = System.currentTimeMillis() + 2_500L;
        await(() -> System.currentTimeMillis() > until);
        assertTrue(queue.peekDue(Long.MAX_VALUE, 50).stream().anyMatch(r -> r.name.equals("after_shutdown")));
    }
}
