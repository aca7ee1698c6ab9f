package com.privebex.sdk.core;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Continuously probes connectivity to two classes of endpoint and publishes the live state:
 *
 * <ul>
 *   <li><b>network</b> – reachability of the public internet, probed by opening a TCP connection to
 *       {@code www.google.com:443}.</li>
 *   <li><b>server</b> – reachability of the game's own server, probed with
 *       {@code GET /api/v1/legal/bundle}; any HTTP response is treated as "up".</li>
 * </ul>
 *
 * <p>Probing runs until stopped; a probe cycle starts every <b>3 seconds</b> and every probe carries
 * a <b>3 second timeout</b>. The cycle interval is measured from cycle start, so a slow cycle simply
 * starts the next one immediately rather than drifting. Each result is published to an optional
 * {@link Sink}.
 */
public final class AppConnectivityMonitor {

    /** Time between the starts of two consecutive probe cycles, in milliseconds. */
    public static final long PROBE_INTERVAL_MS = 3_000L;

    /** Per-probe connect + read timeout, in milliseconds. */
    public static final int PROBE_TIMEOUT_MS = 3_000;

    /** Google endpoint used to detect general network reachability. */
    public static final String GOOGLE_PROBE_HOST = "www.google.com";
    public static final int GOOGLE_PROBE_PORT = 443;

    public static final String STATUS_UP = "up";
    public static final String STATUS_DOWN = "down";
    public static final String STATUS_UNKNOWN = "unknown";

    /** Observer notified whenever a probe lands a fresh state. */
    public interface Sink {
        void onSnapshot(Snapshot snapshot);
    }

    /** Immutable point-in-time result of probing both endpoint classes. */
    public static final class Snapshot {
        /** {@link #STATUS_UP}, {@link #STATUS_DOWN}, or {@link #STATUS_UNKNOWN} (not yet probed). */
        public final String networkStatus;
        public final String serverStatus;
        /** Diagnostic reason for the network probe: {@code tcp_ok} or a failure token. */
        public final String networkDetail;
        /** Diagnostic reason for the server probe: {@code http_<code>} or a failure token. */
        public final String serverDetail;
        /** Monotonic counter, 0 initially and bumped on every published probe result. */
        public final long sequence;

        /**
         * Package-private, so only the monitor builds snapshots.
         */
        Snapshot(String networkStatus, String serverStatus, String networkDetail,
                 String serverDetail, long sequence) {
            this.networkStatus = networkStatus;
            this.serverStatus = serverStatus;
            this.networkDetail = networkDetail;
            this.serverDetail = serverDetail;
            this.sequence = sequence;
        }

        /**
         * sequence is left out of the JSON, so JSON consumers cannot order snapshots by it.
         */
        public JSONObject toJson() {
            return Json.object()
                    .put("networkStatus", networkStatus)
                    .put("serverStatus", serverStatus)
                    .put("networkDetail", networkDetail)
                    .put("serverDetail", serverDetail);
        }

        public String toJsonString() {
            return toJson().toString();
        }

        @Override
        public String toString() {
            return toJsonString();
        }
    }

    /**
     * snapshot() returns this shared instance until the first probe lands; sequence 0 marks it.
     */
    private static final Snapshot INITIAL = new Snapshot(
            STATUS_UNKNOWN, STATUS_UNKNOWN, "", "", 0L);

    private final String serverBaseUrl;
    private final String appId;

    /**
     * Each endpoint's fields are written by its own probe. apply() combines them with the other
     * endpoint's latest values.
     */
    private final AtomicReference<String> networkStatus = new AtomicReference<>(STATUS_UNKNOWN);
    private final AtomicReference<String> serverStatus = new AtomicReference<>(STATUS_UNKNOWN);
    private final AtomicReference<String> networkDetail = new AtomicReference<>("");
    private final AtomicReference<String> serverDetail = new AtomicReference<>("");
    private final AtomicReference<Snapshot> snapshot = new AtomicReference<>(INITIAL);
    /**
     * Starts at 0, so the first published snapshot carries 1.
     */
    private final AtomicLong sequence = new AtomicLong(0L);

    /** Volatile so a sink swap from another thread is visible to the probes without a lock. */
    private volatile Sink sink;

    // Scheduler runs one cycle at a time; the two probes inside a cycle run in parallel on a
    // separate pool so a hung probe can never stall the next cycle's schedule.
    private ExecutorService schedulerExecutor;
    private ExecutorService httpExecutor;

    /**
     * Nulls become "" so later isEmpty checks never see null. An empty base URL makes every server
     * probe report no_target.
     */
    AppConnectivityMonitor(String serverBaseUrl, String appId) {
        this.serverBaseUrl = serverBaseUrl == null ? "" : serverBaseUrl;
        this.appId = appId == null ? "" : appId;
    }

    void setSink(Sink sink) {
        this.sink = sink;
    }

    /** Starts the probe loop. Idempotent — a second call while running is a no-op. */
    public synchronized void start() {
        // After stop() both executors are null, so start() builds fresh pools and probing resumes.
        if (isRunning()) {
            return;
        }
        SdkLogger.i("connectivity probe started (interval=" + PROBE_INTERVAL_MS
                + "ms, timeout=" + PROBE_TIMEOUT_MS + "ms)");
        SdkLogger.i("connectivity probe target: network=" + GOOGLE_PROBE_HOST + ":" + GOOGLE_PROBE_PORT
                + ", server=" + describeServerTarget());
        // One scheduler thread runs probeLoop. The two-thread pool lets both probes of a cycle run
        // at the same time.
        final ExecutorService scheduler = Executors.newSingleThreadExecutor(namedFactory("chsdk-conn-probe"));
        schedulerExecutor = scheduler;
        httpExecutor = Executors.newFixedThreadPool(2, namedFactory("chsdk-conn-http"));
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                probeLoop(scheduler);
            }
        });
    }

    /** Stops the probe loop and cancels any in-flight probe. Idempotent. */
    public synchronized void stop() {
        if (schedulerExecutor == null && httpExecutor == null) {
            return;
        }
        SdkLogger.i("connectivity probe stopped");
        // Null out first so isRunning() reflects the stop, then interrupt the loop thread (wakes it
        // from sleep) and cancel any probe still in flight.
        ExecutorService scheduler = schedulerExecutor;
        ExecutorService http = httpExecutor;
        schedulerExecutor = null;
        httpExecutor = null;
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        if (http != null) {
            http.shutdownNow();
        }
    }

    public synchronized boolean isRunning() {
        // Also false when the executor exists but was shut down.
        return schedulerExecutor != null && !schedulerExecutor.isShutdown();
    }

    /** Returns the most recently published snapshot (INITIAL before the first probe lands). */
    public Snapshot snapshot() {
        return snapshot.get();
    }

    // ---- scheduler ----

    /** The full server probe URL, or {@code <unavailable>} when no server base URL is set. */
    private String describeServerTarget() {
        return serverBaseUrl.isEmpty() ? "<unavailable>" : serverProbeUrl();
    }

    private void probeLoop(ExecutorService scheduler) {
        // This condition is the loop's only exit. stop() shuts down the loop's own executor before
        // interrupting, so the check ends the loop even though the catches below swallow the
        // interrupt, and even if start() has already built a new one.
        while (!scheduler.isShutdown()) {
            // elapsedRealtime is monotonic, so wall-clock changes neither shorten nor stretch the
            // interval.
            long cycleStartMs = SystemClock.elapsedRealtime();
            try {
                List<Future<Void>> probes = startCycle();
                for (Future<Void> probe : probes) {
                    // The two waits run one after the other, so with both probes hung a cycle can
                    // block for about 6 s before sleeping.
                    try {
                        // Bound the join to the probe timeout; the socket itself also times out.
                        probe.get(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    } catch (Throwable ignored) {
                        // A hung probe keeps running in the background; the next cycle overwrites its
                        // result. We never block the schedule on it.
                    }
                }
            } catch (Throwable failure) {
                // Logs only the exception class. The loop keeps running after any failure.
                SdkLogger.w("connectivity probe cycle failed: " + failure.getClass().getSimpleName());
            }
            // A cycle that took 1,200 ms sleeps 1,800 ms; one that took 3,500 ms starts the next
            // cycle at once.
            sleepRemainder(SystemClock.elapsedRealtime() - cycleStartMs);
        }
    }

    /** Submits the two per-cycle probes to the HTTP pool. */
    private List<Future<Void>> startCycle() {
        ExecutorService http = httpExecutor;
        // Returns no futures once stopped; the loop then sleeps and exits at its next check.
        if (http == null || http.isShutdown()) {
            return Collections.emptyList();
        }
        SdkLogger.i("connectivity probe cycle: network=" + GOOGLE_PROBE_HOST + ":" + GOOGLE_PROBE_PORT
                + ", server=" + describeServerTarget());
        List<Future<Void>> cycle = new ArrayList<>(2);
        // If both pool threads are still held by hung probes from an earlier cycle, these tasks
        // wait in the queue behind them.
        cycle.add(http.submit(new Callable<Void>() {
            @Override
            public Void call() {
                probeGoogle();
                return null;
            }
        }));
        cycle.add(http.submit(new Callable<Void>() {
            @Override
            public Void call() {
                probeServer();
                return null;
            }
        }));
        return cycle;
    }

    private void sleepRemainder(long elapsedMs) {
        long remaining = PROBE_INTERVAL_MS - elapsedMs;
        // A zero or negative remainder means the cycle overran the interval. No catch-up cycles
        // are added.
        if (remaining <= 0) {
            return;
        }
        try {
            Thread.sleep(remaining);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag, but the loop relies on its executor's shutdown, not the
            // flag, to stop.
            Thread.currentThread().interrupt();
        }
    }

    // ---- probes ----

    /** Reads no payload — a completed TCP handshake to {@code www.google.com:443} means up. */
    private void probeGoogle() {
        long start = SystemClock.elapsedRealtime();
        Socket socket = null;
        try {
            socket = new Socket();
            // An unresolved host surfaces as UnknownHostException and is reported as dns. The name
            // is resolved when the address is built, outside this connect timeout.
            socket.connect(
                    new InetSocketAddress(GOOGLE_PROBE_HOST, GOOGLE_PROBE_PORT), PROBE_TIMEOUT_MS);
            socket.setSoTimeout(PROBE_TIMEOUT_MS);
            long elapsed = SystemClock.elapsedRealtime() - start;
            SdkLogger.i("connectivity probe result: network=up (tcp " + GOOGLE_PROBE_HOST + ":"
                    + GOOGLE_PROBE_PORT + ", " + elapsed + "ms)");
            apply("network", true, "tcp_ok", 0);
        } catch (Throwable failure) {
            long elapsed = SystemClock.elapsedRealtime() - start;
            String reason = reasonOf(failure);
            SdkLogger.i("connectivity probe result: network=down (" + reason + ", " + elapsed + "ms)");
            apply("network", false, reason, 0);
        } finally {
            closeQuietly(socket);
        }
    }

    /** Issues the legal-bundle GET; any HTTP response means the server is reachable. */
    private void probeServer() {
        // Checked before any timing or connection work so an unset server still publishes a result
        // every cycle.
        if (serverBaseUrl.isEmpty()) {
            // Record the condition instead of making the server status look stale.
            SdkLogger.i("connectivity probe result: server=down (no_target)");
            apply("server", false, "no_target", 0);
            return;
        }
        long start = SystemClock.elapsedRealtime();
        String url = serverProbeUrl();
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(PROBE_TIMEOUT_MS);
            connection.setReadTimeout(PROBE_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            // Skipping caches makes each probe reach the server instead of returning a stored
            // response.
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");

            // Any status, including 404 or 500, counts as up. Only a failure to get a response
            // counts as down.
            int code = connection.getResponseCode();
            // Drain a bounded amount of the body so the connection can be closed cleanly;
            // it is never parsed.
            readHead(connection);

            long elapsed = SystemClock.elapsedRealtime() - start;
            SdkLogger.i("connectivity probe result: server=up (http " + code
                    + ", " + pathOf(url) + ", " + elapsed + "ms)");
            apply("server", true, "http_" + code, code);
        } catch (Throwable failure) {
            long elapsed = SystemClock.elapsedRealtime() - start;
            String reason = reasonOf(failure);
            SdkLogger.i("connectivity probe result: server=down (" + reason + ", " + elapsed + "ms)");
            apply("server", false, reason, 0);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                    // best-effort cleanup
                }
            }
        }
    }

    /**
     * Builds the probe URL: {@code <serverBaseUrl>/api/v1/legal/bundle?app_id=<appId>&locale=en}.
     * Falls back to the bare base URL if encoding fails.
     */
    private String serverProbeUrl() {
        String base = serverBaseUrl.endsWith("/")
                ? serverBaseUrl.substring(0, serverBaseUrl.length() - 1)
                : serverBaseUrl;
        // An empty appId is sent as "probe" so the query parameter is never blank.
        String resolvedAppId = appId.isEmpty() ? "probe" : appId;
        try {
            return base + "/api/v1/legal/bundle?app_id="
                    + URLEncoder.encode(resolvedAppId, "UTF-8") + "&locale=en";
        } catch (Exception encodeIgnored) {
            return base;
        }
    }

    /**
     * Reads at most one 256-byte chunk, never the whole body.
     */
    private static void readHead(HttpURLConnection connection) {
        InputStream stream = null;
        try {
            try {
                // getInputStream throws for 4xx and 5xx responses, so the error stream is read
                // instead.
                stream = connection.getInputStream();
            } catch (Throwable error) {
                stream = connection.getErrorStream();
            }
            if (stream == null) {
                return;
            }
            byte[] chunk = new byte[256];
            //noinspection ResultOfMethodCallIgnored
            stream.read(chunk);
        } catch (Throwable ignored) {
            // draining is best-effort
        } finally {
            closeQuietly(stream);
        }
    }

    /** Extracts the path portion ("/api/...") of a URL for concise, log-safe diagnostics. */
    private static String pathOf(String url) {
        int schemeEnd = url.indexOf("://");
        int pathStart = schemeEnd < 0 ? 0 : url.indexOf('/', schemeEnd + 3);
        if (pathStart < 0) {
            return "/";
        }
        String path = url.substring(pathStart);
        int query = path.indexOf('?');
        return query >= 0 ? path.substring(0, query) : path;
    }

    /**
     * The specific types are checked first because all four are IOExceptions. Moving the io check
     * up would hide them.
     */
    private static String reasonOf(Throwable failure) {
        if (failure instanceof SocketTimeoutException) {
            return "timeout";
        }
        if (failure instanceof UnknownHostException) {
            return "dns";
        }
        if (failure instanceof ConnectException) {
            return "connect";
        }
        if (failure instanceof SSLException) {
            return "tls";
        }
        if (failure instanceof IOException) {
            return "io";
        }
        // Non-I/O failures report their simple class name, for example ClassCastException.
        return failure.getClass().getSimpleName();
    }

    /**
     * Only a Socket or an InputStream is closed; any other object is ignored.
     */
    private static void closeQuietly(Object closeable) {
        if (closeable == null) {
            return;
        }
        try {
            if (closeable instanceof Socket) {
                ((Socket) closeable).close();
            } else if (closeable instanceof InputStream) {
                ((InputStream) closeable).close();
            }
        } catch (Throwable ignored) {
            // best-effort cleanup
        }
    }

    private static ThreadFactory namedFactory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                // Daemon threads do not keep the process alive if stop() is never called. All
                // threads of one pool share the same name.
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    // ---- state publication ----

    /** Records one endpoint's outcome and publishes a fresh snapshot to the sink. */
    private synchronized void apply(String endpoint, boolean up, String detail, int statusCode) {
        // Any endpoint other than "network" is treated as the server.
        if ("network".equals(endpoint)) {
            networkStatus.set(up ? STATUS_UP : STATUS_DOWN);
            // When the probe is up, the passed detail is ignored and the fixed token is stored.
            networkDetail.set(up ? "tcp_ok" : detail);
        } else {
            serverStatus.set(up ? STATUS_UP : STATUS_DOWN);
            serverDetail.set(up ? "http_" + statusCode : detail);
        }
        // apply is synchronized, so the four reads see both endpoints' latest values and snapshots
        // are stored and published in sequence order.
        Snapshot fresh = new Snapshot(
                networkStatus.get(),
                serverStatus.get(),
                networkDetail.get(),
                serverDetail.get(),
                sequence.incrementAndGet());
        snapshot.set(fresh);
        // Runs on whichever probe thread finished; the lock keeps two sink calls from overlapping.
        publish(fresh);
    }

    private void publish(Snapshot fresh) {
        // Read once so a concurrent setSink cannot change the sink between the null check and the
        // call.
        Sink target = sink;
        if (target == null) {
            return;
        }
        try {
            target.onSnapshot(fresh);
        } catch (RuntimeException failure) {
            SdkLogger.w("connectivity sink failed: " + failure.getClass().getSimpleName());
        }
    }
}
