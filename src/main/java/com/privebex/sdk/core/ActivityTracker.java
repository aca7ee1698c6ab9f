package com.privebex.sdk.core;

import android.app.Activity;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the lifecycle of Activities forwarded by the game.
 *
 * <p>The game forwards each Activity's resume/pause (and attach/detach) here. The tracker exposes
 * the current top Activity and remembers which one was last paused and when.
 */
public final class ActivityTracker implements ActivityReferenceProvider {

    /**
     * Written under the lock and read without it. Volatile lets activity() see the latest write.
     */
    private volatile Activity current;
    /** Most recently paused Activity, cleared when it is attached again or detached. */
    private volatile Activity pausedActivity;
    /** Wall-clock timestamp of the last recorded pause. */
    private volatile long lastPauseAtMillis;
    /**
     * Only the key set matters; every value is TRUE.
     */
    private final Map<Activity, Boolean> attached = new ConcurrentHashMap<>();

    public synchronized void attach(Activity activity) {
        if (activity == null) {
            return;
        }
        attached.put(activity, Boolean.TRUE);
        current = activity;
        // Resuming the paused Activity clears the pause record but leaves lastPauseAtMillis
        // unchanged.
        if (pausedActivity == activity) {
            pausedActivity = null;
        }
    }

    public synchronized void detach(Activity activity) {
        if (activity == null) {
            return;
        }
        attached.remove(activity);
        if (current == activity) {
            current = null;
            // Falls back to an arbitrary remaining Activity. ConcurrentHashMap gives no ordering,
            // so this is not necessarily the previously shown one.
            Iterator<Activity> remaining = attached.keySet().iterator();
            if (remaining.hasNext()) {
                current = remaining.next();
            }
        }
        if (pausedActivity == activity) {
            pausedActivity = null;
        }
    }

    /** Forwards a game Activity onResume; attaches it as the current Activity. */
    public void onResume(Activity activity) {
        attach(activity);
    }

    /** Forwards a game Activity onPause, recording it and the pause time. */
    public void onPause(Activity activity) {
        // Pausing does not change current; the paused Activity stays current until another
        // attaches or it detaches.
        if (activity == null) {
            return;
        }
        pausedActivity = activity;
        // Wall-clock time, so it shifts when the system time changes. Compare it only with
        // currentTimeMillis values.
        lastPauseAtMillis = System.currentTimeMillis();
    }

    /** The last Activity that went to the background, or null if none is recorded. */
    public Activity pausedActivity() {
        return pausedActivity;
    }

    /** Epoch millis of the last recorded pause, or 0 when none has been observed. */
    public long lastPauseAtMillis() {
        return lastPauseAtMillis;
    }

    /**
     * The current top Activity, or null if none is attached. A finishing Activity is treated as
     * absent.
     */
    @Override
    public Activity activity() {
        Activity candidate = current;
        // Reading once into a local keeps the null check and the returned value on the same
        // Activity.
        if (candidate == null || candidate.isFinishing()) {
            return null;
        }
        return candidate;
    }
}
