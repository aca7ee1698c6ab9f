/*
 * Gives Unity a single Java object to call into the SDK: it forwards SDK events to a Unity
 * listener and passes most calls straight through to PriveBexSdk. initialize must run first,
 * because it stores the Activity that attach and lifecycle calls later need. The optional built-in
 * UI is reached by reflection, so the bridge still works when that class is absent. Snapshot calls
 * from the SDK are routed to a Unity-side provider.
 */
package com.privebex.sdk.unity;

import android.app.Activity;

import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.SdkInitException;
import com.privebex.sdk.SnapshotProvider;

public final class PriveBexSdkUnityBridge {
    public interface UnityEventListener {
        void onUnityEvent(String eventName, String payload);
    }

    public interface UnitySnapshotProvider {
        String buildSnapshot();
        void applySnapshot(String payload);
        String migrateSnapshot(String payload);
    }

    /**
     * Set by initialize before SDK init runs, so it stays set even when init throws; the lifecycle
     * methods are no-ops until it is set.
     */
    private Activity activity;
    private UnityEventListener eventListener;
    private UnitySnapshotProvider snapshotProvider;

    public void attachUnity(UnityEventListener listener) {
        this.eventListener = listener;
    }

    public void initialize(Activity activity, String configJson) {
        if (activity == null) throw new IllegalArgumentException("Unity currentActivity is unavailable");
        this.activity = activity;
        // Registered before init so events raised during init are forwarded. The field is read at
        // event time, so attachUnity may come before or after this call.
        PriveBexSdk.addListener(new PriveBexSdkListener() {
            @Override public void onEvent(String type, String payloadJson) {
                if (eventListener != null) eventListener.onUnityEvent(type, payloadJson);
            }
        });
        try {
            PriveBexSdk.init(activity.getApplicationContext(), configJson);
        } catch (RuntimeException error) {
            // The startup error screen is shown before the exception is rethrown, so Unity still
            // sees the failure, and attachActivity below runs only when init succeeds.
            showStartupError(activity, errorCodeOf(error));
            throw error;
        }
        PriveBexSdk.attachActivity(activity);
    }

    private static String errorCodeOf(RuntimeException error) {
        if (error instanceof SdkInitException) {
            String code = ((SdkInitException) error).getErrorCode();
            if (code != null && !code.isEmpty()) return code;
        }
        // The fallback code is used when the exception is not an SdkInitException or carries a
        // null or empty code.
        return "CONFIG_INVALID";
    }

    private static void showStartupError(Activity activity, String errorCode) {
        try {
            // Reflection keeps the UI module optional: a missing class or method, or any throwable
            // from the call, is swallowed, and no screen appears.
            Class<?> ui = Class.forName("com.privebex.sdk.ui.PriveBexSdkUi");
            ui.getMethod("showStartupError", Activity.class, String.class)
                .invoke(null, activity, "{\"errorCode\":\"" + errorCode + "\"}");
        } catch (Throwable ignored) {
        }
    }

    public boolean installBuiltinUi() {
        try {
            Class.forName("com.privebex.sdk.ui.PriveBexSdkUi").getMethod("install").invoke(null);
            // The activity is reattached after install so the newly installed UI sees it; it is
            // skipped when initialize has not stored one yet.
            if (activity != null) PriveBexSdk.attachActivity(activity);
            return true;
        } catch (Exception ignored) {
            // False covers a missing UI class, a missing install method, or install itself
            // throwing.
            return false;
        }
    }

    public void bootstrap() { PriveBexSdk.bootstrap(); }
    public void loginInteractive() { PriveBexSdk.loginInteractive(); }
    public void acceptLegalDocuments() { PriveBexSdk.acceptLegalDocuments(); }
    public boolean isSignedIn() { return PriveBexSdk.isSignedIn(); }
    public String getUserId() { return PriveBexSdk.getUserId(); }
    public String getDisplayName() { return PriveBexSdk.getDisplayName(); }
    public void startPurchase(String unityProductId) { PriveBexSdk.startPurchase(unityProductId); }
    public boolean canUsePayments() { return PriveBexSdk.canUsePayments(); }
    public String getLocalizedProductPrice(String unityProductId) { return PriveBexSdk.getLocalizedProductPrice(unityProductId); }
    public void finishPurchase(String transactionKey, boolean localHandled) { PriveBexSdk.finishPurchase(transactionKey, localHandled); }

    public void setSnapshotProvider(UnitySnapshotProvider provider) {
        snapshotProvider = provider;
        // The adapter calls the given provider directly, so each SDK snapshot request runs the
        // Unity-side build, apply or migrate code.
        PriveBexSdk.setSnapshotProvider(new SnapshotProvider() {
            @Override public String buildSnapshot() { return provider.buildSnapshot(); }
            @Override public void applySnapshot(String payload) { provider.applySnapshot(payload); }
            @Override public String migrateSnapshot(String payload) { return provider.migrateSnapshot(payload); }
        });
    }

    public void markCloudDirty(String reason) { PriveBexSdk.markCloudDirty(reason); }
    public void saveCloudNow(String reason) { PriveBexSdk.saveCloudNow(reason); }
    public String getCachedRemoteSnapshot() { return PriveBexSdk.getCachedRemoteSnapshot(); }
    public void redeemCode(String code) { PriveBexSdk.redeemCode(code); }

    public void trackEvent(String eventName, String propertiesJson) { PriveBexSdk.trackEvent(eventName, propertiesJson); }
    public void flushTelemetry() { PriveBexSdk.flushTelemetry(); }
    public boolean signOut() { return PriveBexSdk.signOut(); }
    public boolean signOutAndRestart() { return PriveBexSdk.signOutAndRestart(); }
    public boolean restartApplication() { return PriveBexSdk.restartApplication(); }
    public void requestBootstrapExit(String reason) { PriveBexSdk.requestBootstrapExit(reason); }

    public void onHostResume() {
        if (activity != null) {
            PriveBexSdk.onHostResume(activity);
            // The activity is attached again after each resume, following the same
            // attach-after-resume order used in installBuiltinUi.
            PriveBexSdk.attachActivity(activity);
        }
    }

    public void onHostPause() { if (activity != null) PriveBexSdk.onHostPause(activity); }
    public void onHostStop() { if (activity != null) PriveBexSdk.onHostStop(activity); }
    public void onHostDestroy() { if (activity != null) PriveBexSdk.onHostDestroy(activity); }
}
