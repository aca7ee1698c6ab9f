package com.privebex.sdk.core;

import android.app.Activity;
import android.os.Looper;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;

import java.lang.reflect.Method;

/**
 * Reflection-based bridge to the optional UI module and to the PriveBexSdk facade.
 */
public final class UiModuleBridge {

    /** Entry class of the optional UI module. */
    private static final String UI_ENTRY_CLASS = "com.privebex.sdk.ui.PriveBexSdkUi";

    private static final String FACADE = "com.privebex.sdk.PriveBexSdk";

    private static final Object LOCK = new Object();

    /** Three-state cache: null=not yet probed, TRUE/FALSE=probed. */
    private static volatile Boolean uiModulePresent;

    private static volatile UiHealthSink uiHealthSink;

    /** Subscriber for ConnectivityStateChanged events. */
    private static volatile PriveBexSdkListener connectivityUiListener;

    private UiModuleBridge() {
    }

    /**
     * Probes once whether the UI entry class can be loaded; the result is cached.
     */
    private static boolean uiModulePresent() {
        // Reads the volatile field once into a local so the fast path needs no lock after the
        // first probe.
        Boolean present = uiModulePresent;
        if (present == null) {
            synchronized (LOCK) {
                // Checked again under the lock so only one thread runs Class.forName; later
                // callers reuse the cached answer.
                if (uiModulePresent == null) {
                    boolean found;
                    try {
                        // Any Throwable, including linkage errors, counts as absent, and that
                        // result is cached for the life of the process.
                        Class.forName(UI_ENTRY_CLASS);
                        found = true;
                    } catch (Throwable ignored) {
                        // UI module not on the classpath.
                        found = false;
                    }
                    uiModulePresent = found;
                }
                // Read under the lock so a thread that waited gets the value the winning thread
                // stored.
                present = uiModulePresent;
            }
        }
        return present;
    }

    /**
     * Returns true if the UI module's entry class is loadable.
     */
    public static boolean isUiModuleAvailable() {
        return uiModulePresent();
    }

    /**
     * Invokes PriveBexSdkUi.install() when the UI module is present.
     *
     * @return whether install() returned normally; false if the module is absent or install failed
     */
    public static boolean installBuiltInUi() {
        if (!uiModulePresent()) {
            return false;
        }
        try {
            // Loaded again because only presence is cached, not the Class object.
            Class<?> entry = Class.forName(UI_ENTRY_CLASS);
            Method install = entry.getMethod("install");
            // A static no-argument method, so the receiver is null; any exception it throws
            // arrives wrapped and is logged by type name only.
            install.invoke(null);
            return true;
        } catch (Throwable t) {
            SdkLogger.w("built-in ui install failed: " + t.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Sets the sink notified about UI availability.
     */
    public static void setUiHealthSink(UiHealthSink sink) {
        uiHealthSink = sink;
    }

    /**
     * Receives UI availability reports.
     */
    public interface UiHealthSink {
        void onUiAvailable();

        void onUiUnavailable(String code, String message);
    }

    /**
     * Reports UI failure to the sink; before a sink is set the report is logged and dropped, not
     * queued.
     */
    public static void reportUiUnavailable(String code, String message) {
        // Copied to a local so a concurrent setUiHealthSink(null) cannot null it between the check
        // and the call.
        UiHealthSink sink = uiHealthSink;
        if (sink == null) {
            SdkLogger.w("ui unavailable reported before bootstrap state machine was ready");
            return;
        }
        try {
            sink.onUiUnavailable(code, message);
        } catch (RuntimeException e) {
            SdkLogger.w("ui health sink failed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Unlike reportUiUnavailable, a missing sink is ignored silently here.
     */
    public static void reportUiAvailable() {
        UiHealthSink sink = uiHealthSink;
        if (sink == null) {
            return;
        }
        try {
            sink.onUiAvailable();
        } catch (RuntimeException e) {
            SdkLogger.w("ui health sink failed: " + e.getClass().getSimpleName());
        }
    }

    /** Sets the connectivity listener and, if non-null, triggers an immediate push. */
    public static void setConnectivityUiListener(PriveBexSdkListener listener) {
        // Stored before the push so the posted task sees the listener when it runs.
        connectivityUiListener = listener;
        if (listener == null) {
            return;
        }
        pushCurrentConnectivityToUi();
    }

    /** Triggers a push again if a connectivity listener is set. */
    public static void ensureConnectivityUiListener() {
        if (connectivityUiListener == null) {
            return;
        }
        pushCurrentConnectivityToUi();
    }

    /** Asks the UI module, on the main thread, to push the current connectivity state. */
    private static void pushCurrentConnectivityToUi() {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread because the listener may have been cleared
                // after posting.
                if (connectivityUiListener == null) {
                    return;
                }
                try {
                    Class<?> entry = Class.forName(UI_ENTRY_CLASS);
                    // The UI module reads the current status itself and passes it to its panel;
                    // if it is absent nothing is sent.
                    entry.getMethod("onConnectivityPush").invoke(null);
                } catch (Throwable ignored) {
                    // ui module missing — nothing to push.
                }
            }
        });
    }

    /** Forwards a serialized connectivity snapshot to the connectivity listener. */
    public static void publishConnectivitySnapshot(String snapshotJson) {
        // Read once so the null check and the dispatch use the same listener.
        final PriveBexSdkListener l = connectivityUiListener;
        if (l == null || snapshotJson == null) {
            return;
        }
        try {
            l.onEvent("ConnectivityStateChanged", snapshotJson);
        } catch (RuntimeException e) {
            SdkLogger.w("connectivity ui dispatch failed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Returns PriveBexSdk.getConnectivityStatus() as a string, or "{}" when unavailable.
     */
    public static String sdkGetConnectivityStatus() {
        Object o = callFacade("getConnectivityStatus", new Class<?>[0]);
        return o != null ? o.toString() : "{}";
    }

    /**
     * Calls PriveBexSdkUi.attach on the UI thread; does nothing for a null activity or when the UI
     * module is absent.
     */
    public static void onActivityAttached(final Activity activity) {
        if (activity == null || !uiModulePresent()) {
            return;
        }
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> ui = Class.forName(UI_ENTRY_CLASS);
                    Method m = ui.getMethod("attach", Activity.class);
                    m.invoke(null, activity);
                } catch (Throwable ignored) {
                }
            }
        };
        // Runs inline when already on the main thread so attach completes before this method
        // returns; otherwise it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            activity.runOnUiThread(r);
        }
    }

    /** Counterpart of {@link #onActivityAttached}: calls PriveBexSdkUi.detach on the UI thread. */
    public static void onActivityDetached(final Activity activity) {
        if (activity == null || !uiModulePresent()) {
            return;
        }
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> ui = Class.forName(UI_ENTRY_CLASS);
                    Method m = ui.getMethod("detach", Activity.class);
                    m.invoke(null, activity);
                } catch (Throwable ignored) {
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            activity.runOnUiThread(r);
        }
    }

    // ================================================================
    // Reflective calls into the PriveBexSdk facade.
    // ================================================================

    private static Class<?> facadeClass() throws Throwable {
        return Class.forName(FACADE);
    }

    /**
     * Calls PriveBexSdk.&lt;methodName&gt;(&lt;args&gt;) through reflection.
     * Any failure is swallowed and yields null.
     */
    private static Object callFacade(String methodName, Class<?>[] argTypes, Object... args) {
        try {
            Class<?> facade = facadeClass();
            Method m = facade.getMethod(methodName, argTypes);
            // Static facade methods, so the receiver is null; a void method yields null, the same
            // as a failure.
            return m.invoke(null, args);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Passes a non-null delegate to PriveBexSdk.setUiDelegate. */
    public static void sdkSetUiDelegate(com.privebex.sdk.PriveBexSdkUiDelegate delegate) {
        // A null delegate is never forwarded, so this cannot clear a delegate already set.
        if (delegate == null) {
            return;
        }
        callFacade("setUiDelegate",
                new Class<?>[]{com.privebex.sdk.PriveBexSdkUiDelegate.class}, delegate);
    }

    /** Returns PriveBexSdk.getUiConfiguration() as a string, or "{}" when unavailable. */
    public static String sdkGetUiConfiguration() {
        Object o = callFacade("getUiConfiguration", new Class<?>[0]);
        return o != null ? o.toString() : "{}";
    }

    public static void sdkAcceptLegalDocuments() {
        callFacade("acceptLegalDocuments", new Class<?>[0]);
    }

    /** False unless PriveBexSdk.hasAcceptedCurrentTerms() returns true. */
    public static boolean sdkHasAcceptedCurrentTerms() {
        Object o = callFacade("hasAcceptedCurrentTerms", new Class<?>[0]);
        // A failed call returns null, which is not a Boolean, so any failure reads as not
        // accepted.
        return o instanceof Boolean && (Boolean) o;
    }

    public static void sdkLoginInteractive() {
        callFacade("loginInteractive", new Class<?>[0]);
    }

    public static void sdkShowTip(String text) {
        callFacade("showTip", new Class<?>[]{String.class}, text);
    }

    public static void sdkRetryBootstrap() {
        callFacade("retryBootstrap", new Class<?>[0]);
    }

    /**
     * Invokes PriveBexSdk.requestBootstrapExit through reflection; failures are logged, not thrown.
     */
    public static void sdkRequestBootstrapExit(String code) {
        // Does not use callFacade so that failures are logged instead of silently dropped.
        try {
            Class<?> facade = facadeClass();
            Method m = facade.getMethod("requestBootstrapExit", String.class);
            m.invoke(null, code);
        } catch (Throwable t) {
            SdkLogger.w("requestBootstrapExit dispatch failed: " + t.getClass().getSimpleName());
        }
    }

    public static void sdkFlushTelemetry() {
        callFacade("flushTelemetry", new Class<?>[0]);
    }
}
