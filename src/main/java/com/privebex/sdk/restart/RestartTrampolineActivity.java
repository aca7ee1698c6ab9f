/*
 * Relaunches the host app's entry activity after a restart request. onCreate reads the package and
 * class-name extras set by AppRestartBridge, waits RELAUNCH_DELAY_MS on the main looper, then
 * starts that component in a new cleared task. If that start throws, the package's launch intent
 * is tried instead, and either way the trampoline finishes itself without animation. Missing
 * extras end it at once with no relaunch.
 */
package com.privebex.sdk.restart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class RestartTrampolineActivity extends Activity {
    public static final String EXTRA_PACKAGE_NAME = "com.privebex.sdk.restart.PACKAGE_NAME";
    public static final String EXTRA_ACTIVITY_NAME = "com.privebex.sdk.restart.ACTIVITY_NAME";

    private static final String TAG = "PriveBexSDK";
    private static final long RELAUNCH_DELAY_MS = 260L;

    /**
     * Per-instance guard so one trampoline posts the relaunch at most once.
     */
    private boolean relaunchScheduled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String packageName = intent == null
                ? null : intent.getStringExtra(EXTRA_PACKAGE_NAME);
        final String activityName = intent == null
                ? null : intent.getStringExtra(EXTRA_ACTIVITY_NAME);
        // Both values are needed to build the ComponentName; TextUtils.isEmpty treats null and ""
        // alike, so a null intent also ends up here.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(activityName)) {
            Log.w(TAG, "app restart aborted: trampoline extras are missing");
            finish();
            return;
        }
        if (relaunchScheduled) {
            Log.w(TAG, "app restart: duplicate trampoline creation ignored");
            return;
        }
        relaunchScheduled = true;
        Log.i(TAG, "app restart: relaunching entry activity in " + RELAUNCH_DELAY_MS + "ms");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                launchEntryActivity(packageName, activityName);
            }
        }, RELAUNCH_DELAY_MS);
    }

    private void launchEntryActivity(String packageName, String activityName) {
        try {
            // makeRestartActivityTask builds a main-launcher intent that clears its task;
            // setPackage and the extra flags keep the start confined to the named package in a
            // fresh task.
            Intent restartIntent = Intent.makeRestartActivityTask(
                    new ComponentName(packageName, activityName));
            restartIntent.setPackage(packageName);
            restartIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(restartIntent);
            overridePendingTransition(0, 0);
            Log.i(TAG, "app restart: entry activity relaunched");
        } catch (Exception e) {
            Log.e(TAG, "app restart: entry activity relaunch failed, falling back to launch intent", e);
            launchPackageIntent(packageName);
        } finally {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Logs and returns when the package has no launcher intent or the start throws, so no
     * exception escapes into the posted runnable.
     */
    private void launchPackageIntent(String packageName) {
        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                Log.e(TAG, "app restart: fallback launch intent is null");
                return;
            }
            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launchIntent);
            overridePendingTransition(0, 0);
            Log.i(TAG, "app restart: fallback launch intent started");
        } catch (Exception e) {
            Log.e(TAG, "app restart: fallback launch failed", e);
        }
    }
}
