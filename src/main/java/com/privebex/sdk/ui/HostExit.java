/*
 * Ends the host app. exitNow runs on the main thread and finishes the task's activities, using the
 * Activity behind the click context or else the one last registered in CurrentActivityHolder. It
 * then kills the current process in every case. A failure in finishAffinity is logged and does not
 * prevent the kill.
 */
package com.privebex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.privebex.sdk.core.SdkLogger;

/** 宿主退出帮助方法。 */
final class HostExit {
    static final String REASON_BOOTSTRAP_QUIT = "bootstrap_quit";

    private HostExit() {}

    static void exitNow(Context clickContext, String reason) {
        Runnable exitAction = new Runnable() {
            @Override
            public void run() {
                SdkLogger.w("host exit requested: " + safe(reason));
                Activity activity = findActivity(clickContext);
                if (activity == null) {
                    activity = CurrentActivityHolder.peek();
                }
                if (activity != null) {
                    try {
                        activity.finishAffinity();
                    } catch (Throwable ex) {
                        SdkLogger.w("host exit finishAffinity failed: " + ex.getClass().getSimpleName());
                    }
                } else {
                    SdkLogger.w("host exit without activity; killing process directly");
                }
                // 无论是否找到 Activity，最后都结束当前进程。
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        // On the main thread the exit runs at once; from any other thread it is posted, so
        // activity calls happen on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            exitAction.run();
        } else {
            new Handler(Looper.getMainLooper()).post(exitAction);
        }
    }

    private static Activity findActivity(Context context) {
        Context current = context;
        // Unwraps ContextWrapper layers until an Activity appears; an application context or null
        // yields null.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /** 当前活动 Activity 的轻量登记，退出时找不到 Activity 的兜底。 */
    static final class CurrentActivityHolder {
        /**
         * Volatile so reads from any thread see the latest set or clear.
         */
        private static volatile Activity current;

        private CurrentActivityHolder() {}

        static void set(Activity activity) {
            current = activity;
        }

        static void clear(Activity activity) {
            // Clears only if the same activity is still registered. If activity B is set before
            // A's clear runs, B stays in place.
            if (current == activity) {
                current = null;
            }
        }

        static Activity peek() {
            return current;
        }
    }
}
