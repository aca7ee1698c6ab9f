package com.privebex.sdk.core;

import android.util.Log;

/**
 * Logger sink backed by {@link Log}.
 *
 * <p>Level mapping: 0 → v, 1 → i, 2 → w, anything else → e.
 */
public final class AndroidLogSink implements SdkLogger.Sink {

    @Override
    public void log(int level, String tag, String message, Throwable error) {
        // Levels outside 0–2, including negatives, log as errors. A new level needs its own case
        // here.
        switch (level) {
            case 0:
                Log.v(tag, message, error);
                break;
            case 1:
                Log.i(tag, message, error);
                break;
            case 2:
                Log.w(tag, message, error);
                break;
            default:
                Log.e(tag, message, error);
                break;
        }
    }
}
