/*
 * Restarts the host app from one of its activities: it flushes preferences, resolves the launcher
 * component, and starts RestartTrampolineActivity in a fresh cleared task, passing that package
 * and class name. It then closes the host activities and ends the process after
 * PROCESS_EXIT_DELAY_MS. The static restartScheduled flag makes repeat calls return true without
 * scheduling again, and the trampoline relaunches the entry activity on its own timer.
 */
package com.privebex.sdk.restart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;

public final class AppRestartBridge {
    private static final long PROCESS_EXIT_DELAY_MS = 120L;
    private static volatile boolean restartScheduled;

    private AppRestartBridge() {
    }

    public static boolean isRestartScheduled() {
        return restartScheduled;
    }

    /**
     * Returns false when the activity is null or finishing, when no launch intent or component
     * resolves, or when any step up to startActivity throws; in those cases nothing is closed or
     * killed. Returns true when a restart is already pending or was scheduled now.
     */
    public static boolean restartApp(final Activity activity) {
        if (restartScheduled) {
            return true;
        }
        if (activity == null) {
            SdkLogger.w("app restart unavailable: host activity is null");
            return false;
        }
        if (activity.isFinishing()) {
            SdkLogger.w("app restart unavailable: host activity is already finishing");
            return false;
        }
        String packageName = "";
        try {
            packageName = activity.getPackageName();
            // Preferences are written out first because the process is killed later and unsaved
            // values would be lost.
            SdkPreferences.flush(activity);
            Intent launchIntent = activity.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                SdkLogger.w("app restart unavailable: launch intent is null for " + packageName);
                return false;
            }
            ComponentName component = launchIntent.getComponent();
            if (component == null) {
                SdkLogger.w("app restart unavailable: launch component is null for " + packageName);
                return false;
            }

            Intent trampoline = new Intent(activity, RestartTrampolineActivity.class);
            trampoline.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            trampoline.putExtra(RestartTrampolineActivity.EXTRA_PACKAGE_NAME, packageName);
            trampoline.putExtra(RestartTrampolineActivity.EXTRA_ACTIVITY_NAME, component.getClassName());
            activity.startActivity(trampoline);
        } catch (Exception e) {
            SdkLogger.e("app restart scheduling failed", e);
            return false;
        }

        // Set only after the trampoline has started, so each failure return above leaves it false
        // and a later call can try again.
        restartScheduled = true;
        try {
            activity.overridePendingTransition(0, 0);
            SdkLogger.i("app restart: trampoline launched for " + packageName);
        } catch (Exception ignored) {
            // Host task may already be closing.
        }
        try {
            activity.finishAffinity();
        } catch (Exception e) {
            SdkLogger.w("app restart: finishAffinity failed, falling back to finish");
            try {
                activity.finish();
            } catch (Exception ignored) {
            }
        }
        // Runs on the main looper after 120 ms; Runtime.exit(0) is reached only if killProcess on
        // this process's own pid has not already ended it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.finish();
                } catch (Exception ignored) {
                }
                try {
                    activity.overridePendingTransition(0, 0);
                } catch (Exception ignored) {
                }
                SdkLogger.i("app restart: ending the current process");
                android.os.Process.killProcess(android.os.Process.myPid());
                Runtime.getRuntime().exit(0);
            }
        }, PROCESS_EXIT_DELAY_MS);
        return true;
    }
}
