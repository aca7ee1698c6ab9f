/*
 * Keeps an app's snapshot in step with a server copy stored under one key. initialSync loads the
 * remote copy, merges it with the locally built snapshot through MergeEngine and the rules from
 * RulesProvider, and applies the result through the SnapshotProvider. Later edits call
 * markCloudDirty, which persists a dirty flag and debounces a save; the save builds the local
 * snapshot, merges it over the last known remote copy, checks its size and uploads it through
 * CloudSaveRoute. Every state change is emitted as a CloudSyncStateChanged event, and the dirty
 * flag and cached remote copy live in SdkPreferences so they outlast the process. The syncing and
 * saving flags allow one sync and one save in flight, and a save asked for during another is
 * replayed once afterward.
 */
package com.privebex.sdk.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privebex.sdk.MergeCallback;
import com.privebex.sdk.SnapshotProvider;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.TransactionKeys;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class CloudSaveManager {
    /**
     * State names returned by getState and sent in each CloudSyncStateChanged event;
     * LOAD_UNCERTAIN is entered only from initialSync and is left by the next save or
     * markCloudDirty.
     */
    public static final String STATE_IDLE = "IDLE";
    public static final String STATE_LOADING = "LOADING";
    public static final String STATE_DIRTY = "DIRTY";
    public static final String STATE_SAVING = "SAVING";
    public static final String STATE_MERGING = "MERGING";
    public static final String STATE_ERROR = "ERROR";
    public static final String STATE_LOAD_UNCERTAIN = "LOAD_UNCERTAIN";

    /**
     * Reports the outcome of initialSync: ok false carries an error code, while a LOAD_UNCERTAIN
     * load reports ok true with uncertain true; a call made while a sync already runs reports ok
     * at once.
     */
    public interface Callback {
        void onResult(boolean ok, String errorCode, boolean uncertain);
    }

    /**
     * Queried on every merge and save, so rules may change between calls; a null provider or null
     * rules makes the merge or save fail instead of uploading.
     */
    public interface RulesProvider {
        MergeRulesParser.ParsedRules getRules();
    }

    /**
     * Asked for the provider on each sync and save, so it may return null until the host registers
     * one, which puts the manager in ERROR with LOCAL_STORE_ERROR.
     */
    public interface SnapshotProviderProvider {
        SnapshotProvider get();
    }

    public interface MergeCallbackProvider {
        MergeCallback get();
    }

    private final Context applicationContext;
    private final CommonSdkConfig config;
    private final EventDispatcher dispatcher;
    private final CloudSaveRoute route;
    private final SdkPreferences prefs;
    private final TelemetryManager telemetry;
    private final SnapshotProviderProvider snapshotProviderProvider;
    private final MergeCallbackProvider mergeCallbackProvider;
    /**
     * Written only through setState, so every change is also emitted as an event.
     */
    private final AtomicReference<String> state = new AtomicReference<>(STATE_IDLE);
    /**
     * Guards initialSync; every exit of the load, merge and apply chain clears it.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Held from the start of saveCloudNowInternal until its outcome, including any pre-load, is
     * handled.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last copy known to be on the server: the migrated copy initialSync applied, raw data from a
     * pre-save load, or the last payload uploaded; "{}" means none, and saves merge against it.
     */
    private final AtomicReference<String> lastRemoteSnapshot = new AtomicReference<>("{}");
    /**
     * Bumped by each markCloudDirty; a save compares it with its starting value, so with a start
     * of 4 and an edit during upload making it 5, the flag stays set and the state ends DIRTY.
     */
    private final AtomicLong dirtyGeneration = new AtomicLong();
    /**
     * Collapses any number of save requests made during a running save into one replay after it
     * ends.
     */
    private final AtomicBoolean saveRequestedDuringSave = new AtomicBoolean(false);
    /**
     * Set when no snapshot provider was available; the next successful save or merge clears it and
     * recomputes the state from cloud_dirty.
     */
    private final AtomicBoolean preMergeFailure = new AtomicBoolean(false);
    // Set once a load has answered or a server copy is cached from an earlier run; until then an
    // empty base says nothing about what the server holds.
    private final AtomicBoolean remoteKnown = new AtomicBoolean(false);
    private RulesProvider rulesProvider;
    /**
     * The one scheduled debounce task; each markCloudDirty replaces it and saveCloudNow cancels
     * it.
     */
    private Runnable pendingDebounce;
    private String fullKey;

    public CloudSaveManager(Context applicationContext, CommonSdkConfig config, EventDispatcher dispatcher,
                            CloudSaveRoute route, SdkPreferences prefs, TelemetryManager telemetry,
                            SnapshotProviderProvider snapshotProviderProvider, MergeCallbackProvider mergeCallbackProvider) {
        this.applicationContext = applicationContext;
        this.config = config;
        this.dispatcher = dispatcher;
        this.route = route;
        this.prefs = prefs;
        this.telemetry = telemetry;
        this.snapshotProviderProvider = snapshotProviderProvider;
        this.mergeCallbackProvider = mergeCallbackProvider;
        // The key joins the package name and the configured data key, so "app.id" with key "save"
        // gives "app.id.save".
        this.fullKey = applicationContext.getPackageName() + "." + config.cloudSaveDataKey;
        String cachedSnapshot = prefs.getString("last_remote_snapshot", "{}");
        // An empty stored string keeps the "{}" default instead of an empty base.
        if (!cachedSnapshot.isEmpty()) {
            lastRemoteSnapshot.set(cachedSnapshot);
        }
        // A cache holding only "{}" or whitespace leaves the remote copy unknown, so the first
        // save on a fresh install loads the server copy before uploading.
        remoteKnown.set(!cachedSnapshot.trim().isEmpty() && !"{}".equals(cachedSnapshot.trim()));
        // A dirty flag left from an earlier run schedules one save after the debounce delay; the
        // task rechecks the flag when it fires because a save in between may have cleared it.
        if (prefs.getBoolean("cloud_dirty", false) && config.cloudSaveDebounceMillis() > 0L) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (prefs.getBoolean("cloud_dirty", false)) {
                        saveCloudNowInternal("debounce");
                    }
                }
            }, config.cloudSaveDebounceMillis());
        }
    }

    /**
     * Caps how many unmatched field names go into state events, logs and telemetry.
     */
    private static final int DIAG_MAX_UNMATCHED_FIELDS = 20;

    public String getState() { return state.get(); }
    public String getFullKey() { return fullKey; }
    public String getCachedRemoteSnapshot() { return lastRemoteSnapshot.get(); }

    public void setRulesProvider(RulesProvider rulesProvider) { this.rulesProvider = rulesProvider; }

    public void initialSync(final Callback callback) {
        // A second call while a sync runs does not wait for it; it just reports success.
        if (!syncing.compareAndSet(false, true)) { callback.onResult(true, "", false); return; }
        setState(STATE_LOADING, "");
        // Fetched once and reused in the callbacks, so local and remote snapshots are normalized
        // by the same provider.
        final SnapshotProvider provider = snapshotProviderProvider.get();
        if (provider == null) {
            syncing.set(false);
            SdkLogger.w("cloud initial sync skipped: no snapshot provider");
            preMergeFailure.set(true);
            retainCloudDirty("snapshot_provider_missing");
            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "build_failed").put("error_code", "LOCAL_STORE_ERROR"));
            callback.onResult(false, "LOCAL_STORE_ERROR", false);
            return;
        }
        final String local;
        // The local snapshot is built and migrated before the load, so a build failure ends the
        // sync without network traffic; buildLocal turns every provider failure into a
        // RuntimeException caught here.
        try {
            local = buildLocal(provider);
        } catch (RuntimeException error) {
            syncing.set(false);
            retainCloudDirty("build_snapshot_failed");
            SdkLogger.e("buildSnapshot failed during initial sync", error);
            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "build_failed").put("error_code", "LOCAL_STORE_ERROR"));
            callback.onResult(false, "LOCAL_STORE_ERROR", false);
            return;
        }
        route.load(fullKey, new CloudSaveRoute.LoadCallback() {
            @Override
            public void onResult(String status, String remoteData, String updatedAt, String error, boolean retryable) {
                // On OK, syncing stays set until mergeAndApply finishes the chain.
                if ("OK".equals(status)) {
                    final String remoteSnapshot;
                    try {
                        remoteSnapshot = normalizeSnapshot(provider, remoteData, "remote");
                    } catch (RuntimeException migrationError) {
                        syncing.set(false);
                        retainCloudDirty("migrate_snapshot_failed");
                        SdkLogger.e("remote snapshot migration failed", migrationError);
                        setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                        telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "migrate_failed").put("error_code", "LOCAL_STORE_ERROR"));
                        callback.onResult(false, "LOCAL_STORE_ERROR", false);
                        return;
                    }
                    mergeAndApply(provider, local, remoteSnapshot, true, callback);
                } else if ("NOT_FOUND".equals(status)) {
                    syncing.set(false);
                    remoteKnown.set(true);
                    boolean dirty = prefs.getBoolean("cloud_dirty", false);
                    setState(dirty ? STATE_DIRTY : STATE_IDLE, "");
                    if (dirty) saveCloudNowInternal("first_sync_not_found", true);
                    callback.onResult(true, "", false);
                } else if ("LOAD_UNCERTAIN".equals(status)) {
                    retainCloudDirty("CLOUD_LOAD_UNCERTAIN");
                    syncing.set(false);
                    remoteKnown.set(true);
                    setState(STATE_LOAD_UNCERTAIN, "CLOUD_LOAD_UNCERTAIN");
                    telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "load_uncertain"));
                    callback.onResult(true, "CLOUD_LOAD_UNCERTAIN", true);
                } else {
                    // remoteKnown stays as it was, so after a failed first load the next save
                    // loads the server copy before uploading; a null error becomes "load_failed"
                    // only in the dirty reason.
                    syncing.set(false);
                    retainCloudDirty(error == null ? "load_failed" : error);
                    setState(STATE_ERROR, error);
                    telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "load_failed").put("error_code", error));
                    telemetry.trackTransportError("gamedata/load", error, -1);
                    callback.onResult(false, error, false);
                }
            }
        });
    }

    /**
     * Persists the flag and reason first so the change outlasts the process; the state moves to
     * DIRTY only when no load, merge or save is running, since those end by deriving their state
     * from the flag or the generation.
     */
    public void markCloudDirty(String reason) {
        prefs.putBoolean("cloud_dirty", true);
        prefs.putString("cloud_dirty_reason", dirtyReasonToken(reason));
        dirtyGeneration.incrementAndGet();
        String currentState = state.get();
        if (!STATE_LOADING.equals(currentState) && !STATE_MERGING.equals(currentState) && !STATE_SAVING.equals(currentState)) {
            setState(STATE_DIRTY, "");
        }
        // Each call restarts the delay, so with 2000 ms and edits at 0 and 1500 ms a single save
        // runs at 3500 ms.
        if (pendingDebounce != null) mainHandler.removeCallbacks(pendingDebounce);
        pendingDebounce = new Runnable() {
            @Override
            public void run() {
                pendingDebounce = null;
                // Not forced, so the save returns without uploading if another save has cleared
                // the flag meanwhile.
                saveCloudNowInternal("debounce");
            }
        };
        mainHandler.postDelayed(pendingDebounce, config.cloudSaveDebounceMillis());
    }

    /**
     * Cancels the pending debounce and forces an upload even when the dirty flag is clear.
     */
    public void saveCloudNow(String reason) {
        if (pendingDebounce != null) { mainHandler.removeCallbacks(pendingDebounce); pendingDebounce = null; }
        saveCloudNowInternal(reason, true);
    }

    private void saveCloudNowInternal(String reason) { saveCloudNowInternal(reason, false); }

    /** A save that failed still runs, once, the request that arrived while it ran. */
    private void replayOverlappingSave() {
        if (saveRequestedDuringSave.compareAndSet(true, false)) saveCloudNowInternal("compensated", true);
    }

    private void saveCloudNowInternal(String reason, boolean force) {
        // A request made during a running save is only flagged; the running save replays it once
        // when it ends.
        if (!saving.compareAndSet(false, true)) { saveRequestedDuringSave.set(true); return; }
        final SnapshotProvider provider = snapshotProviderProvider.get();
        if (provider == null) {
            saving.set(false);
            preMergeFailure.set(true);
            retainCloudDirty("snapshot_provider_missing");
            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "build_failed").put("error_code", "LOCAL_STORE_ERROR"));
            return;
        }
        // Captured before any work so completion can tell whether edits arrived during the upload.
        final long generationAtStart = dirtyGeneration.get();
        // force=true 时跳过 cloud_dirty 检查，直接保存。
        if (!force && !prefs.getBoolean("cloud_dirty", false)) { saving.set(false); return; }
        setState(STATE_SAVING, "");
        // Before the initial load has answered, or after it failed, the server may hold a save an
        // unmerged upload would overwrite: its copy is loaded first as the merge base, then the
        // save runs again.
        if (!remoteKnown.get()) {
            route.load(fullKey, new CloudSaveRoute.LoadCallback() {
                @Override
                public void onResult(String status, String remoteData, String updatedAt, String error, boolean retryable) {
                    // Released before the retry so the nested call can take the flag again.
                    saving.set(false);
                    // Stores the raw server data; migration happens later when the save reads the
                    // base, and an already known copy is not overwritten.
                    if ("OK".equals(status) && !remoteKnown.get()) lastRemoteSnapshot.set(remoteData);
                    // LOAD_UNCERTAIN counts as an answer so the retry runs with whatever base is
                    // cached instead of loading repeatedly.
                    if ("OK".equals(status) || "NOT_FOUND".equals(status) || "LOAD_UNCERTAIN".equals(status)) {
                        remoteKnown.set(true);
                        saveCloudNowInternal(reason, force);
                        return;
                    }
                    // Other statuses leave the remote copy unknown, so the next save loads again.
                    retainCloudDirty(error);
                    setState(STATE_ERROR, error);
                    replayOverlappingSave();
                }
            });
            return;
        }
        // Build, merge and size check run in the task given to MainThreadExecutor.io; each failure
        // posts its cleanup through MainThreadExecutor.post, which releases saving, keeps the
        // dirty flag, sets ERROR and replays any overlapping request.
        MainThreadExecutor.io(new Runnable() {
            @Override
            public void run() {
                String local;
                try {
                    local = buildLocal(provider);
                } catch (RuntimeException error) {
                    SdkLogger.e("buildSnapshot failed during cloud save", error);
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            saving.set(false);
                            retainCloudDirty("build_snapshot_failed");
                            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "build_failed").put("error_code", "LOCAL_STORE_ERROR"));
                            replayOverlappingSave();
                        }
                    });
                    return;
                }
                String remoteBase = lastRemoteSnapshot.get();
                // An empty or "{}" base here means the load found no remote copy, so the local
                // snapshot is uploaded unmerged and migration is not run on an empty object.
                if (remoteBase == null || remoteBase.trim().isEmpty() || "{}".equals(remoteBase.trim())) {
                    remoteBase = "{}";
                } else {
                    try {
                        remoteBase = normalizeSnapshot(provider, remoteBase, "remote");
                    } catch (RuntimeException error) {
                        SdkLogger.e("cached remote snapshot migration failed", error);
                        MainThreadExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                saving.set(false);
                                retainCloudDirty("migrate_snapshot_failed");
                                setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                                telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "migrate_failed").put("error_code", "LOCAL_STORE_ERROR"));
                                replayOverlappingSave();
                            }
                        });
                        return;
                    }
                }
                MergeEngine mergeEngine = null;
                try {
                    // Rules are required even when the base is empty and no merge will run, so
                    // absent rules block every save.
                    if (rulesProvider == null || rulesProvider.getRules() == null) {
                        MainThreadExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                saving.set(false);
                                retainCloudDirty("MERGE_RULE_INVALID");
                                setState(STATE_ERROR, "MERGE_RULE_INVALID");
                                telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "merge_failed").put("error_code", "MERGE_RULE_INVALID"));
                                replayOverlappingSave();
                            }
                        });
                        return;
                    }
                    MergeRulesParser.ParsedRules rules = rulesProvider.getRules();
                    // With an empty base the merge is skipped and mergeEngine stays null, which
                    // logMergeWarnings ignores.
                    if (remoteBase != null && !remoteBase.isEmpty() && !"{}".equals(remoteBase.trim())) {
                        mergeEngine = new MergeEngine(mergeCallbackProvider.get());
                        local = mergeEngine.merge(local, remoteBase, rules);
                    }
                } catch (MergeRuleException error) {
                    // Field names are read before posting; error.unmatched selects
                    // CLOUD_UNMATCHED_FIELD, anything else MERGE_RULE_INVALID.
                    final String unmatchedFields = error.unmatchedFields(DIAG_MAX_UNMATCHED_FIELDS);
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            saving.set(false);
                            String code = error.unmatched ? "CLOUD_UNMATCHED_FIELD" : "MERGE_RULE_INVALID";
                            retainCloudDirty(code);
                            setState(STATE_ERROR, code, unmatchedFields);
                            if (!unmatchedFields.isEmpty()) SdkLogger.w("cloud save blocked by unmatched snapshot fields: " + unmatchedFields);
                            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "merge_failed").put("unmatched_fields", unmatchedFields));
                            replayOverlappingSave();
                        }
                    });
                    return;
                } catch (RuntimeException mergeError) {
                    SdkLogger.e("cloud save merge failed", mergeError);
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            saving.set(false);
                            retainCloudDirty("merge_failed");
                            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "merge_failed").put("error_code", "LOCAL_STORE_ERROR"));
                            replayOverlappingSave();
                        }
                    });
                    return;
                } finally {
                    // Warnings are logged whether the merge succeeded or failed.
                    logMergeWarnings(mergeEngine);
                }
                // The limit counts UTF-8 bytes, so "é" counts as two; a payload exactly at
                // cloudSaveMaxBytes is still uploaded.
                final int bytes = local.getBytes(StandardCharsets.UTF_8).length;
                if (bytes > config.cloudSaveMaxBytes) {
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            saving.set(false);
                            retainCloudDirty("CLOUD_TOO_LARGE");
                            setState(STATE_ERROR, "CLOUD_TOO_LARGE");
                            SdkLogger.w("cloud save rejected: snapshot " + bytes + " bytes exceeds limit " + config.cloudSaveMaxBytes);
                            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "too_large"));
                            replayOverlappingSave();
                        }
                    });
                    return;
                }
                final String payload = local;
                route.save(fullKey, local, new CloudSaveRoute.SaveCallback() {
                    @Override
                    public void onResult(boolean ok, String error, boolean retryable) {
                        MainThreadExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                saving.set(false);
                                if (ok) {
                                    // The flag is cleared only if no markCloudDirty ran since the
                                    // save started; otherwise it stays set for the next save.
                                    if (dirtyGeneration.get() == generationAtStart) {
                                        prefs.putBoolean("cloud_dirty", false);
                                        prefs.putString("cloud_dirty_reason", "");
                                    }
                                    // The uploaded payload becomes the new merge base in memory
                                    // and in prefs even when newer edits are pending.
                                    lastRemoteSnapshot.set(payload);
                                    prefs.putString("last_remote_snapshot", payload);
                                    // Logs only the first 8 hex characters of the payload's
                                    // SHA-256.
                                    SdkLogger.i("cloud saved: " + bytes + " bytes, hash " + TransactionKeys.sha256Hex(payload).substring(0, 8));
                                    if (dirtyGeneration.get() == generationAtStart && !prefs.getBoolean("cloud_dirty", false)) {
                                        setState(STATE_IDLE, "");
                                    } else {
                                        setState(STATE_DIRTY, "");
                                    }
                                    telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "saved"));
                                    clearPreMergeFailure();
                                } else {
                                    // A failed upload keeps the flag and leaves the cached base
                                    // and remoteKnown untouched, so a later trigger retries.
                                    prefs.putBoolean("cloud_dirty", true);
                                    setState(STATE_ERROR, error);
                                    telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "save_failed").put("error_code", error));
                                    telemetry.trackTransportError("gamedata/save", error, -1);
                                }
                                // Runs after success or failure alike, so a request made during
                                // the upload is sent once more.
                                if (saveRequestedDuringSave.compareAndSet(true, false)) {
                                    saveCloudNowInternal("compensated", true);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void logMergeWarnings(MergeEngine mergeEngine) {
        if (mergeEngine == null) {
            return;
        }
        for (String warning : mergeEngine.getWarnings()) {
            SdkLogger.w("merge warning: " + warning);
        }
    }

    /**
     * Merges in the MainThreadExecutor.io task and applies the result in a task posted back
     * through MainThreadExecutor.post; every exit clears syncing and answers the callback once.
     */
    private void mergeAndApply(final SnapshotProvider provider, final String local, final String remoteSnapshot,
                               final boolean scheduleSaveIfDirty, final Callback callback) {
        setState(STATE_MERGING, "");
        MainThreadExecutor.io(new Runnable() {
            @Override
            public void run() {
                final String merged;
                // Created before the try so the finally block can log its warnings on every
                // outcome.
                final MergeEngine mergeEngine = new MergeEngine(mergeCallbackProvider.get());
                try {
                    // Missing rules are raised as a MergeRuleException so they take the same path
                    // as invalid rules.
                    if (rulesProvider == null || rulesProvider.getRules() == null)
                        throw new MergeRuleException("merge rules unavailable");
                    merged = mergeEngine.merge(local, remoteSnapshot, rulesProvider.getRules());
                } catch (final MergeRuleException error) {
                    final String unmatchedFields = error.unmatchedFields(DIAG_MAX_UNMATCHED_FIELDS);
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            syncing.set(false);
                            String code = error.unmatched ? "CLOUD_UNMATCHED_FIELD" : "MERGE_RULE_INVALID";
                            retainCloudDirty(code);
                            setState(STATE_ERROR, code, unmatchedFields);
                            if (!unmatchedFields.isEmpty()) SdkLogger.w("cloud initial sync blocked by unmatched snapshot fields: " + unmatchedFields);
                            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "merge_failed").put("unmatched_fields", unmatchedFields));
                            callback.onResult(false, code, false);
                        }
                    });
                    return;
                } catch (RuntimeException mergeError) {
                    SdkLogger.e("cloud initial sync merge failed", mergeError);
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            syncing.set(false);
                            retainCloudDirty("merge_failed");
                            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "merge_failed").put("error_code", "LOCAL_STORE_ERROR"));
                            callback.onResult(false, "LOCAL_STORE_ERROR", false);
                        }
                    });
                    return;
                } finally {
                    for (String warning : mergeEngine.getWarnings()) {
                        SdkLogger.w("merge warning: " + warning);
                    }
                }
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Throwable is caught so any failure inside the host's apply becomes
                            // LOCAL_STORE_ERROR, and the remote copy is then not cached.
                            provider.applySnapshot(merged);
                        } catch (Throwable error) {
                            SdkLogger.e("applySnapshot failed", error);
                            syncing.set(false);
                            retainCloudDirty("apply_snapshot_failed");
                            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "merge_failed").put("error_code", "LOCAL_STORE_ERROR"));
                            callback.onResult(false, "LOCAL_STORE_ERROR", false);
                            return;
                        }
                        // The cached base is the migrated server copy, not the merged result, so
                        // the next save merges against what the server really holds.
                        lastRemoteSnapshot.set(remoteSnapshot);
                        prefs.putString("last_remote_snapshot", remoteSnapshot);
                        remoteKnown.set(true);
                        boolean dirty = prefs.getBoolean("cloud_dirty", false);
                        syncing.set(false);
                        setState(dirty ? STATE_DIRTY : STATE_IDLE, "");
                        clearPreMergeFailure();
                        // Not forced, so the save rechecks the flag before uploading.
                        if (scheduleSaveIfDirty && dirty) saveCloudNowInternal("first_sync_dirty");
                        callback.onResult(true, "", false);
                    }
                });
            }
        });
    }

    /**
     * Wraps any Throwable from the provider in IllegalStateException so callers need only catch
     * RuntimeException; a null or blank snapshot is rejected, then it is migrated and checked like
     * a remote copy.
     */
    private String buildLocal(SnapshotProvider provider) {
        String local;
        try {
            local = provider.buildSnapshot();
        } catch (Throwable error) {
            SdkLogger.e("buildSnapshot failed", error);
            throw new IllegalStateException("buildSnapshot failed", error);
        }
        if (local == null || local.trim().isEmpty()) {
            throw new IllegalStateException("buildSnapshot returned an empty value");
        }
        return normalizeSnapshot(provider, local, "local");
    }

    /**
     * Runs the provider's migration, rejects a null or blank result and requires it to parse as a
     * JSON object; the migrated text is returned as is, and label names the source in messages.
     */
    private String normalizeSnapshot(SnapshotProvider provider, String snapshot, String label) {
        String migrated;
        try {
            migrated = provider.migrateSnapshot(snapshot);
        } catch (Throwable error) {
            SdkLogger.e(label + " snapshot migration failed", error);
            throw new IllegalStateException(label + " snapshot migration failed", error);
        }
        if (migrated == null || migrated.trim().isEmpty()) {
            throw new IllegalStateException(label + " snapshot migration returned an empty value");
        }
        try {
            // The parsed object is discarded; only the parse matters, so a top-level array or
            // plain value fails here.
            new JSONObject(migrated);
        } catch (Exception error) {
            throw new IllegalStateException(label + " snapshot is not valid JSON after migration", error);
        }
        return migrated;
    }

    /**
     * Unlike markCloudDirty it neither bumps the generation nor schedules a save; it keeps the
     * flag so a later trigger retries.
     */
    private void retainCloudDirty(String reason) {
        prefs.putBoolean("cloud_dirty", true);
        prefs.putString("cloud_dirty_reason", dirtyReasonToken(reason));
    }

    /**
     * Trims and lowercases with Locale.ROOT, so " CLOUD_TOO_LARGE " becomes "cloud_too_large";
     * null or blank gives "".
     */
    private static String dirtyReasonToken(String reason) {
        return reason == null || reason.trim().isEmpty() ? "" : reason.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Acts only when the flag was set, so in other cases the caller's own IDLE or DIRTY state
     * stands.
     */
    private void clearPreMergeFailure() {
        if (!preMergeFailure.compareAndSet(true, false)) return;
        setState(prefs.getBoolean("cloud_dirty", false) ? STATE_DIRTY : STATE_IDLE, "");
    }

    /**
     * Forces an upload when the host stops, even with nothing dirty.
     */
    public void onHostStop() { saveCloudNow("background"); }

    /**
     * Uploads only when changes are still pending.
     */
    public void onNetworkRestored() {
        if (prefs.getBoolean("cloud_dirty", false)) {
            saveCloudNow("network_restored");
        }
    }

    private void setState(String newState, String errorCode) {
        setState(newState, errorCode, "");
    }

    /**
     * The event always carries state and errorCode, with null turned into ""; unmatchedFields is
     * added only when non-empty.
     */
    private void setState(String newState, String errorCode, String unmatchedFields) {
        state.set(newState);
        Json.Obj payload = Json.object().put("state", newState).put("errorCode", errorCode == null ? "" : errorCode);
        if (unmatchedFields != null && !unmatchedFields.isEmpty()) {
            payload.put("unmatchedFields", unmatchedFields);
        }
        dispatcher.emit("CloudSyncStateChanged", payload);
    }
}
