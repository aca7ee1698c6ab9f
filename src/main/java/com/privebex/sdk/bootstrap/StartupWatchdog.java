package com.privebex.sdk.bootstrap;

/**
 * Outer time bound on the pre-login phase of a bootstrap round. Once armed it fires onTimeout a
 * single time after budgetMs unless disarmed first. Arming while already armed keeps the running
 * countdown, so consecutive pre-login stages share one budget; a disarm followed by arm starts a
 * fresh one.
 */
public final class StartupWatchdog {

    /** Posts and cancels the delayed check (the state machine uses the main thread). */
    public interface Scheduler {
        void schedule(Runnable task, long delayMs);
        void cancel(Runnable task);
    }

    private final Scheduler scheduler;
    private final long budgetMs;
    private final Runnable onTimeout;
    private boolean armed;

    /**
     * One Runnable instance, so cancel() removes exactly the task that arm() posted.
     */
    private final Runnable fire = new Runnable() {
        @Override public void run() {
            synchronized (StartupWatchdog.this) {
                // A check that was already queued when disarm() ran ends here without calling
                // onTimeout.
                if (!armed) {
                    return;
                }
                // Cleared before the callback, so an arm() made from inside onTimeout starts a
                // fresh countdown.
                armed = false;
            }
            // Run outside the lock: the callback moves the state machine, which disarms again.
            onTimeout.run();
        }
    };

    public StartupWatchdog(Scheduler scheduler, long budgetMs, Runnable onTimeout) {
        this.scheduler = scheduler;
        this.budgetMs = budgetMs;
        this.onTimeout = onTimeout;
    }

    public synchronized void arm() {
        if (armed) {
            return;
        }
        armed = true;
        // Posted only on the transition to armed, so repeated arm() calls never add a second
        // pending check.
        scheduler.schedule(fire, budgetMs);
    }

    public synchronized void disarm() {
        if (!armed) {
            return;
        }
        armed = false;
        scheduler.cancel(fire);
    }
}
