/*
 * Restarts the running app by starting RestartTrampolineActivity in a fresh task and then ending
 * the current process. restartApp looks up the package's launcher component and passes its package
 * and class name to the trampoline as extras. It then finishes the caller's activities and, after
 * EXIT_DELAY_MS on the main looper, calls Runtime.exit. Failures are logged and reported as false.
 */
package com.solroria.restart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class AppRestartBridge {
    private static final String TAG = "AppRestartBridge";
    // Delay before the old process exits after the trampoline has been started.
    private static final long EXIT_DELAY_MS = 120L;

    private AppRestartBridge() {
    }

    /**
     * Returns true once the trampoline has started and the exit is scheduled, not once the app is
     * back. Returns false for a null activity, a missing launch intent or component, or any
     * exception before scheduling.
     */
    public static boolean restartApp(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "restartApp failed: activity is null.");
            return false;
        }

        try {
            PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                Log.e(TAG, "restartApp failed: launchIntent is null for package=" + packageName);
                return false;
            }

            // The trampoline relaunches by class name, so a launch intent without an explicit
            // component is rejected.
            ComponentName componentName = launchIntent.getComponent();
            if (componentName == null) {
                Log.e(TAG, "restartApp failed: launch component is null.");
                return false;
            }

            Intent trampolineIntent = new Intent(activity, RestartTrampolineActivity.class);
            // Build restart in a fresh task, then relaunch target activity after short delay.
            trampolineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The trampoline aborts unless both extras are non-empty.
            trampolineIntent.putExtra(RestartTrampolineActivity.EXTRA_PACKAGE_NAME, packageName);
            trampolineIntent.putExtra(RestartTrampolineActivity.EXTRA_ACTIVITY_NAME, componentName.getClassName());

            // Start helper activity first, then close current app task after a short delay.
            activity.startActivity(trampolineIntent);
            activity.overridePendingTransition(0, 0);

            try {
                activity.finishAffinity();
            } catch (Exception finishAffinityException) {
                // Fall back to finishing only this activity.
                Log.w(TAG, "finishAffinity failed, fallback to finish.", finishAffinityException);
                activity.finish();
            }

            // The second finish covers the case where finishAffinity threw; exit(0) then ends the
            // process whether or not that finish succeeded.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    activity.finish();
                } catch (Exception e) {
                    Log.w(TAG, "finish after trampoline failed.", e);
                }
                activity.overridePendingTransition(0, 0);
                Runtime.getRuntime().exit(0);
            }, EXIT_DELAY_MS);
            Log.i(TAG, "restart trampoline launched for package=" + packageName);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "restartApp exception", e);
            return false;
        }
    }
}
