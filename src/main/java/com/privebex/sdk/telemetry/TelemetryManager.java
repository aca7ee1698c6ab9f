package com.privebex.sdk.telemetry;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.IsoTime;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.net.HttpResult;
import com.privebex.sdk.net.HttpTransport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Telemetry collection coordinator.
 *
 * <p>Queued events are sent in batches via {@code POST /api/v1/event/report} with header
 * {@code X-Event-Key}, body {@code {"events": [...]}}. The response is judged by the JSON
 * {@code code} and {@code accepted} fields together with the HTTP status: a batch is only removed
 * after {@code code == 0} and {@code accepted == events.length}. Transport failures, 5xx, 429 and
 * other unexpected outcomes keep the batch and schedule a retry with backoff; 400 drops it;
 * 401/403 stop delivery for the current event key.
 */
public final class TelemetryManager {
    public static final int MAX_BATCH_SIZE = 50;
    private static final long RETRY_INITIAL_MS = 15L * 1000L;
    private static final long RETRY_MAX_MS = 30L * 60L * 1000L;

    /** POST /api/v1/event/report, tolerating a trailing slash on the base URL. */
    public static String reportUrl(String baseUrl) {
        String base = baseUrl == null ? "" : baseUrl;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/api/v1/event/report";
    }

    private final CommonSdkConfig config;
    private final EventDispatcher dispatcher;
    private final HttpTransport transport;
    private final TelemetryQueueStore store;
    private final SdkPreferences prefs;
    private final SessionStore sessionStore;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean flushing = new AtomicBoolean(false);
    private final AtomicBoolean deliveryStopped = new AtomicBoolean(false);
    private final Runnable periodicFlushTick = new Runnable() {
        @Override public void run() {
            runPeriodicTick();
        }
    };

    private volatile boolean timerRunning;
    private volatile long lastFlushAt;
    /**
     * Exponent for retry backoff; reset to 0 after a fully accepted batch and capped at 20.
     */
    private volatile int backoffShift;
    private ApplicationContextProvider contextProvider;

    public TelemetryManager(CommonSdkConfig config, EventDispatcher dispatcher,
                            HttpTransport transport, TelemetryQueueStore store,
                            SdkPreferences prefs, SessionStore sessionStore) {
        this.config = config;
        this.dispatcher = dispatcher;
        this.transport = transport;
        this.store = store;
        this.prefs = prefs;
        this.sessionStore = sessionStore;
        store.setCorruptionListener(new TelemetryQueueStore.CorruptionListener() {
            @Override
            public void onCorrupted() {
                // Queue corruption means queued events were lost.
                emitState("error", 0, "TELEMETRY_DROPPED");
            }
        });
        // The stop marker only applies to the event key it was recorded for: a different key
        // clears it so reporting resumes.
        String stoppedForKey = prefs.getString("telemetry_delivery_stopped", "");
        if (!stoppedForKey.isEmpty()) {
            if (stoppedForKey.equals(config.telemetryEventKey)) {
                deliveryStopped.set(true);
            } else {
                prefs.remove("telemetry_delivery_stopped");
            }
        }
        if (config.telemetryEnabled) {
            startPeriodicTimer();
        }
    }

    /** @return null on success else a telemetry error code. */
    public String track(String eventName, String propertiesJson) {
        if (!config.telemetryEnabled) return "TELEMETRY_DISABLED";
        if (!EventValidator.isValidEventName(eventName)) {
            emitState("error", store.count(), "TELEMETRY_EVENT_INVALID");
            return "TELEMETRY_EVENT_INVALID";
        }
        if (!EventValidator.isValidProperties(propertiesJson)) {
            emitState("error", store.count(), "TELEMETRY_EVENT_INVALID");
            return "TELEMETRY_EVENT_INVALID";
        }
        // Forbidden-field checking runs on the normalized string, so null input is checked as
        // "{}".
        final String normalized = EventValidator.normalizeProperties(propertiesJson);
        if (!EventValidator.findForbiddenFields(normalized).isEmpty()) {
            SdkLogger.w("telemetry event rejected: sensitive fields present");
            emitState("error", store.count(), "TELEMETRY_SENSITIVE_FIELD");
            return "TELEMETRY_SENSITIVE_FIELD";
        }
        final TelemetryEvent event = new TelemetryEvent(
                eventName, prefs.getOrCreateInstallationId(), currentUserId(), normalized,
                IsoTime.now(), System.currentTimeMillis());
        // Queue writes stay off the caller's (often main) thread.
        MainThreadExecutor.io(new Runnable() {
            @Override public void run() {
                // Old events are dropped before the new one is added, so the queue stays under its
                // count and byte limits.
                enforceCapacity();
                if (store.enqueue(event)) {
                    emitState("queued", store.count(), "");
                    maybeFlush(false);
                } else {
                    emitState("error", store.count(), "TELEMETRY_DROPPED");
                }
            }
        });
        return null;
    }

    /** Internal events use the same pipeline; the result code is ignored. */
    public void trackBuiltIn(String name, JSONObject props) {
        track(name, props == null ? "{}" : props.toString());
    }

    public void trackTransportError(String operation, String errorCode, int httpStatus) {
        trackBuiltIn("sdk_transport_error", Json.object()
                .put("operation", operation)
                .put("error_code", errorCode == null ? "" : errorCode)
                .put("http_status", httpStatus));
    }

    public void flushTelemetry() {
        // Queued behind track()'s writes on the serial IO worker, so a flush right after trackEvent
        // finds that event instead of an empty queue.
        MainThreadExecutor.io(new Runnable() {
            @Override public void run() {
                maybeFlush(true);
            }
        });
    }

    // ---- periodic flush ------------------------------------------------

    private void startPeriodicTimer() {
        if (timerRunning) return;
        timerRunning = true;
        // Clamped to at least one second so a zero or negative interval cannot spin the main thread.
        final long intervalMs = 1000L * Math.max(1L, config.telemetryFlushIntervalSeconds);
        mainHandler.postDelayed(periodicFlushTick, intervalMs);
    }

    /** Ends the periodic flush when the runtime shuts down; queued events stay persisted. */
    public void stopPeriodicTimer() {
        timerRunning = false;
        mainHandler.removeCallbacks(periodicFlushTick);
    }

    private void runPeriodicTick() {
        try {
            if (deliveryStopped.get()) {
                // Delivery is stopped: only trim expired events.
                pruneQueue();
                return;
            }
            // maybeFlush enforces the real interval; the timer only triggers an attempt.
            maybeFlush(false);
        } finally {
            if (timerRunning) {
                // Rescheduled from finally, so an exception during a tick does not stop the timer.
                long intervalMs = 1000L * Math.max(1L, config.telemetryFlushIntervalSeconds);
                mainHandler.postDelayed(periodicFlushTick, intervalMs);
            }
        }
    }

    public void maybeFlush(boolean force) {
        if (!config.telemetryEnabled || deliveryStopped.get()) return;
        int queued = store.count();
        // An empty queue never triggers a request, even when force is true.
        if (queued <= 0) return;
        boolean reachedThreshold = queued >= config.telemetryFlushThreshold;
        boolean intervalElapsed =
                elapsedRealtime() - lastFlushAt >= 1000L * config.telemetryFlushIntervalSeconds;
        if (!(force || reachedThreshold || intervalElapsed)) return;
        flushAsync();
    }

    private void flushAsync() {
        // Only one delivery runs at a time; calls made during a delivery return without queuing
        // another one.
        if (!flushing.compareAndSet(false, true)) return; // single-threaded delivery
        MainThreadExecutor.io(new Runnable() {
            @Override public void run() {
                deliverDueBatch();
            }
        });
    }

    private void deliverDueBatch() {
        try {
            pruneQueue();
            List<TelemetryQueueStore.QueueRecord> batch =
                    store.peekDue(System.currentTimeMillis(), MAX_BATCH_SIZE);
            if (batch.isEmpty()) {
                int queuedNow = store.count();
                // lastFlushAt is updated even when nothing was sent, so the interval restarts from
                // here.
                lastFlushAt = elapsedRealtime();
                if (queuedNow <= 0) emitState("idle", 0, "");
                // else: remaining events are waiting for their retry time.
                return;
            }
            List<Long> ids = new ArrayList<>();
            JSONArray events = new JSONArray();
            for (TelemetryQueueStore.QueueRecord record : batch) {
                ids.add(record.id);
                events.put(record.toEvent().toRequestJson());
            }
            // POST /api/v1/event/report with header X-Event-Key.
            String body = Json.object().put("events", events).toString();
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("X-Event-Key", config.telemetryEventKey);
            HttpResult result = transport.postJson(reportUrl(config.telemetryBaseUrl), headers, body);
            handleDeliveryResult(result, ids, batch);
        } finally {
            // Cleared in finally so an exception cannot leave delivery blocked for good.
            flushing.set(false);
        }
    }

    /**
     * Outcome classification:
     *   - events are deleted only after a 200 body with code == 0 and accepted == events.length;
     *   - transport failure / 5xx: keep and schedule retry;
     *   - code or status 400: these events will never pass -> drop them;
     *   - 401: key invalid -> stop delivery; 403: stop delivery;
     *   - 429 and everything else: keep and schedule retry.
     */
    private void handleDeliveryResult(HttpResult result, List<Long> ids,
                                      List<TelemetryQueueStore.QueueRecord> batch) {
        // Network failures and 5xx are treated as retryable before the body is parsed.
        if (result.isNetworkFailure() || result.status >= 500) {
            scheduleRetry(batch);
            emitState("retrying", store.count(), "TELEMETRY_UNAVAILABLE");
            return;
        }
        JSONObject body = null;
        try {
            body = new JSONObject(result.body == null ? "" : result.body);
        } catch (Exception ignored) {
            // non-JSON body
        }
        // accepted may come from data.accepted or a top-level accepted field; the latter wins.
        int code = body == null ? -1 : body.optInt("code", -1);
        int accepted = -1;
        if (body != null) {
            if (body.optJSONObject("data") != null) {
                accepted = body.optJSONObject("data").optInt("accepted", -1);
            }
            // A top-level accepted field overrides data.accepted; -1 means neither was present.
            accepted = body.optInt("accepted", accepted);
        }
        boolean fullyAccepted = result.status == 200 && code == 0
                && accepted == batch.size();
        if (fullyAccepted) {
            store.deleteIds(ids);
            backoffShift = 0;
            lastFlushAt = elapsedRealtime();
            emitState("flushed", store.count(), "");
            // More events are waiting, so delivery continues at once instead of waiting for the
            // interval; the flag is released first so that flush is not taken for a running one.
            if (store.count() > 0) {
                flushing.set(false);
                maybeFlush(true);
            }
            return;
        }
        // The JSON code and the HTTP status are both checked, so a 200 response with code 400 also
        // drops the batch.
        if (code == 400 || result.status == 400) {
            // Validation failure is deterministic: retrying the same rows cannot succeed.
            store.deleteIds(ids);
            emitState("dropped", store.count(), "TELEMETRY_DROPPED");
            return;
        }
        if (code == 401 || result.status == 401) {
            stopDelivery("TELEMETRY_KEY_INVALID");
            return;
        }
        if (code == 403 || result.status == 403) {
            stopDelivery("TELEMETRY_DROPPED");
            return;
        }
        // 429 or any other retryable status: keep and schedule retry.
        scheduleRetry(batch);
        emitState("retrying", store.count(), code == 429 || result.status == 429
                ? "TELEMETRY_RATE_LIMITED"
                : "TELEMETRY_UNAVAILABLE");
    }

    private void stopDelivery(String errorCode) {
        deliveryStopped.set(true);
        // Persist the stop for this event key so later launches don't keep sending with it.
        prefs.putString("telemetry_delivery_stopped", config.telemetryEventKey);
        emitState("stopped", store.count(), errorCode);
    }

    private void scheduleRetry(List<TelemetryQueueStore.QueueRecord> batch) {
        // Delay doubles from 15 s: 15, 30, 60, 120 s and so on, capped at 30 min. With a shift of
        // 7 it is 15 s × 128 = 32 min, so from then on the cap applies.
        long delay = Math.min(RETRY_INITIAL_MS << backoffShift, RETRY_MAX_MS);
        if (backoffShift < 20) backoffShift++;
        long nextAt = System.currentTimeMillis() + delay;
        for (TelemetryQueueStore.QueueRecord record : batch) {
            // Each record is given the same next attempt time, so peekDue skips it until then.
            store.markAttempt(record.id, record.attempts + 1, nextAt);
        }
        // The context may be null when no provider has been set.
        TelemetryRetryJobService.schedule(applicationContext(), delay);
    }

    private void pruneQueue() {
        // Hours become milliseconds; for example, 72 h gives 259,200,000 ms, and events created
        // before the cutoff are deleted.
        long retentionMs = config.telemetryMaxLocalRetentionHours * 3600000L;
        long cutoff = System.currentTimeMillis() - retentionMs;
        if (store.deleteExpired(cutoff) > 0) {
            emitState("dropped", store.count(), "TELEMETRY_DROPPED");
        }
    }

    private void enforceCapacity() {
        boolean dropped = false;
        // Trimming stops at one below the maximum event count, leaving room for the event about to
        // be enqueued. Each loop also stops if deleteOldest removes nothing.
        while (store.count() >= config.telemetryMaxQueueEvents && store.deleteOldest() > 0) {
            dropped = true;
        }
        while (store.totalBytes() > config.telemetryMaxQueueBytes && store.deleteOldest() > 0) {
            dropped = true;
        }
        if (dropped) {
            emitState("dropped", store.count(), "TELEMETRY_DROPPED");
        }
    }

    private void emitState(String state, int queuedCount, String errorCode) {
        dispatcher.emit("TelemetryStateChanged",
                Json.object()
                        .put("state", state)
                        .put("queuedCount", queuedCount)
                        .put("errorCode", errorCode == null ? "" : errorCode));
    }

    private String currentUserId() {
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // Events are sent without a user id unless the session is signed in now.
        if (!sessionStore.isSignedIn(nowSeconds)) return "";
        String userId = sessionStore.getTelemetryUserId();
        return userId == null ? "" : userId;
    }

    private static long elapsedRealtime() {
        // Monotonic clock, so changes to the wall clock do not affect the flush interval.
        return SystemClock.elapsedRealtime();
    }

    public void setApplicationContextProvider(ApplicationContextProvider provider) {
        this.contextProvider = provider;
    }

    private Context applicationContext() {
        ApplicationContextProvider provider = contextProvider;
        return provider == null ? null : provider.get();
    }

    public interface ApplicationContextProvider {
        Context get();
    }
}
