package com.privebex.sdk.core;

import android.app.Activity;

/**
 * Lazily supplies the Activity that owns a UI flow. Returns {@code null} when no usable Activity
 * exists.
 */
public interface ActivityReferenceProvider {
    /**
     * Call this at the moment of use and handle null on every call.
     */
    Activity activity();
}
