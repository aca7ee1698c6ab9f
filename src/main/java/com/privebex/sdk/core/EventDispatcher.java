package com.privebex.sdk.core;

import com.privebex.sdk.PriveBexSdkListener;

import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers SDK events (name + JSON payload string) to the registered listeners: the host's
 * listeners, the built-in UI coordinator and the telemetry event mapper.
 */
public final class EventDispatcher {
    /**
     * The posted task reads the list when it runs, not at emit time. A listener removed before
     * that misses the event, and changes made during delivery do not disturb the loop in progress.
     */
    private final CopyOnWriteArrayList<PriveBexSdkListener> listeners = new CopyOnWriteArrayList<>();

    public EventDispatcher() {}

    public void addListener(PriveBexSdkListener listener) {
        // A listener registered twice still gets each event once; null is ignored.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(PriveBexSdkListener listener) {
        listeners.remove(listener);
    }

    /**
     * The payload is serialized at emit time; delivery is always posted to the main thread, so
     * events reach listeners in emit order whichever thread emits them. A listener that throws is
     * logged and skipped; the others still receive the event.
     */
    public void emit(final String eventName, JSONObject payload) {
        // Serialized before posting, so changes made to the JSONObject after emit do not reach
        // listeners.
        final String payloadJson = payload == null ? "{}" : payload.toString();
        MainThreadExecutor.post(new Runnable() {
            @Override public void run() {
                for (PriveBexSdkListener listener : listeners) {
                    try {
                        listener.onEvent(eventName, payloadJson);
                    } catch (RuntimeException e) {
                        SdkLogger.w("listener failed for " + eventName + ": " + e.getClass().getSimpleName());
                    }
                }
            }
        });
    }
}
