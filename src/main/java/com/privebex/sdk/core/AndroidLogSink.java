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
            case SdkLogger.LEVEL_VERBOSE:
                Log.v(tag, message, error);
                break;
            case SdkLogger.LEVEL_INFO:
                Log.i(tag, message, error);
                break;
            case SdkLogger.LEVEL_WARN:
                Log.w(tag, message, error);
                break;
            default:
                Log.e(tag, message, error);
                break;
        }
    }
}
