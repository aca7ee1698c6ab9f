/*
 * Runs small tasks either on the Android main thread or on one lazily created background worker.
 * Null tasks are ignored throughout. The worker can be shut down and is rebuilt by the next io()
 * call.
 */
package com.privebex.sdk.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainThreadExecutor {
    /**
     * Bound to the main looper, so every posted task runs on the UI thread whatever thread posts
     * it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile ExecutorService ioExecutor = createIoExecutor();

    private static ExecutorService createIoExecutor() {
        // A single daemon thread runs io tasks one at a time in the order they are submitted and
        // does not keep the process alive.
        return Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "chsdk-io");
            thread.setDaemon(true);
            return thread;
        });
    }
    private MainThreadExecutor() {}
    public static void post(Runnable task) {
        if (task == null) return;
        MAIN.post(task);
    }
    public static void postDelayed(Runnable task, long delayMs) {
        // Negative delays are clamped, so -50 ms runs as soon as possible, like 0.
        if (task != null) MAIN.postDelayed(task, Math.max(0L, delayMs));
    }
    public static void removeCallbacks(Runnable task) {
        if (task != null) MAIN.removeCallbacks(task);
    }
    public static boolean isMainThread() { return Looper.myLooper() == Looper.getMainLooper(); }
    public static void io(Runnable task) {
        if (task == null) return;
        ExecutorService executor = ioExecutor;
        // Double-checked creation: the volatile read avoids locking on the common path, and the
        // second check under the lock keeps racing callers from each building a worker.
        if (executor == null || executor.isShutdown()) {
            synchronized (MainThreadExecutor.class) {
                executor = ioExecutor;
                if (executor == null || executor.isShutdown()) {
                    executor = createIoExecutor();
                    ioExecutor = executor;
                }
            }
        }
        executor.execute(task);
    }
    /** Releases the background worker; a later io() call creates a new one. */
    public static void shutdown() {
        ExecutorService executor = ioExecutor;
        // Clearing the field first makes the next io() build a fresh worker; shutdown() still lets
        // tasks already queued finish.
        ioExecutor = null;
        if (executor != null) executor.shutdown();
    }
    public static void resetForTest() { shutdown(); }
}
