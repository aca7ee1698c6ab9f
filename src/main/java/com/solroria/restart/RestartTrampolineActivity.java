/*
 * Relaunches an app's main activity using the package and class names that AppRestartBridge passes
 * as extras. onCreate checks both extras, sets a guard flag and posts launchMainActivity after
 * RESTART_DELAY_MS. That method starts the component in a cleared task and falls back to the
 * package's launch intent if this throws. Either way, the trampoline then finishes itself.
 */
package com.solroria.restart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class RestartTrampolineActivity extends Activity {
    /**
     * The values are the target package name and the fully qualified activity class name.
     */
    public static final String EXTRA_PACKAGE_NAME = "extra_package_name";
    public static final String EXTRA_ACTIVITY_NAME = "extra_activity_name";

    private static final String TAG = "RestartTrampoline";
    // Delay before relaunching the main activity.
    private static final long RESTART_DELAY_MS = 260L;

    /**
     * This is a per-instance field, so it only stops a second onCreate on this same object from
     * posting again.
     */
    private boolean restartScheduled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String packageName = intent == null ? null : intent.getStringExtra(EXTRA_PACKAGE_NAME);
        String activityName = intent == null ? null : intent.getStringExtra(EXTRA_ACTIVITY_NAME);
        // TextUtils.isEmpty treats null and "" alike, so a null intent, a missing extra or a blank
        // value all end here.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(activityName)) {
            Log.e(TAG, "Missing restart extras, abort restart.");
            finish();
            return;
        }

        if (restartScheduled) {
            Log.w(TAG, "Restart already scheduled, ignoring duplicate onCreate.");
            return;
        }

        restartScheduled = true;
        Log.i(TAG, "Scheduling main activity relaunch. package=" + packageName
            + " activity=" + activityName
            + " delayMs=" + RESTART_DELAY_MS);
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> launchMainActivity(packageName, activityName),
            RESTART_DELAY_MS
        );
    }

    private void launchMainActivity(String packageName, String activityName) {
        try {
            // Primary restart path: explicitly relaunch the main activity component.
            ComponentName componentName = new ComponentName(packageName, activityName);
            // makeRestartActivityTask gives a launcher-style intent that clears the target task,
            // and setPackage keeps resolution within the given package.
            Intent restartIntent = Intent.makeRestartActivityTask(componentName);
            restartIntent.setPackage(packageName);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(restartIntent);
            overridePendingTransition(0, 0);
            Log.i(TAG, "Main activity relaunched via trampoline.");
        } catch (Exception e) {
            // Fall back to the package's launch intent.
            Log.e(TAG, "Primary restart intent failed, fallback to package launch intent.", e);
            // Reached when building or starting the explicit intent throws, for example when the
            // named component is not found.
            fallbackLaunch(packageName);
        } finally {
            // Trampoline duty is done, always close it.
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * A null launch intent or any exception is only logged, so the app can be left with no
     * activity running.
     */
    private void fallbackLaunch(String packageName) {
        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                Log.e(TAG, "Fallback launch intent is null for package=" + packageName);
                return;
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launchIntent);
            overridePendingTransition(0, 0);
            Log.i(TAG, "Fallback launch intent started.");
        } catch (Exception e) {
            Log.e(TAG, "Fallback launch failed.", e);
        }
    }
}
