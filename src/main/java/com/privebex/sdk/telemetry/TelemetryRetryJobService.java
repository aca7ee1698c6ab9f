package com.privebex.sdk.telemetry;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.UiModuleBridge;

/**
 * {@link JobScheduler}-driven retry for the telemetry queue.
 *
 * <p>One persisted {@link JobInfo} runs once network is available, flushes the
 * queue on a background thread, and then finishes so the OS can tear it down.
 */
public final class TelemetryRetryJobService extends JobService {

    /** Stable job id; one retry job per queue keeps rescheduling idempotent. */
    private static final int JOB_ID = 47201;

    /**
     * Schedules (or reschedules) a one-shot persisted retry job. Safe to call on
     * every flush attempt — a pending job with the same id is replaced.
     *
     * @param minLatencyMs earliest delay before the OS may run the job
     */
    public static void schedule(Context context, long minLatencyMs) {
        // A null context makes this a silent no-op.
        if (context == null) {
            return;
        }
        try {
            JobScheduler scheduler = (JobScheduler) context.getApplicationContext()
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) {
                return;
            }
            ComponentName component = new ComponentName(
                    context.getApplicationContext(), TelemetryRetryJobService.class);
            // Persisted jobs need RECEIVE_BOOT_COMPLETED; without it scheduling
            // throws and the catch below swallows it.
            JobInfo job = new JobInfo.Builder(JOB_ID, component)
                    .setMinimumLatency(Math.max(minLatencyMs, 1000L))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build();
            scheduler.schedule(job);
        } catch (Exception e) {
            // Never crash the host game over a retry hint.
            SdkLogger.v("telemetry retry job schedule skipped");
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so the flush moves to its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UiModuleBridge.sdkFlushTelemetry();
                } catch (Exception e) {
                    // Anything still queued stays persisted.
                } finally {
                    // Runs exactly once, whether or not the flush throws. false asks the system
                    // not to retry, so further retries depend on schedule() being called again.
                    jobFinished(params, false);
                }
            }
        }).start();
        // true keeps the job alive until jobFinished is called.
        return true; // async work running on our own thread
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false; // do not reschedule; the queue is persisted for later
    }
}
