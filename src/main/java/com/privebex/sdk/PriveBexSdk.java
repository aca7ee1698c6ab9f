/*
 * Static entry point that builds one shared SDK core from a JSON config and forwards host calls to
 * it. init parses the config, wires preferences, session store, business gateway and cloud-save
 * route into a core, then publishes it in the volatile core field. Listeners and a UI delegate
 * registered before init wait in static fields and are handed to the core when it is built;
 * shutdown clears them all. init, signOut and shutdown run under LOCK. Most other methods read
 * core once into a local, and while it is null they do nothing or return a default.
 */
package com.privebex.sdk;

import android.app.Activity;
import android.content.Context;

import com.privebex.sdk.cloud.DirectCloudSaveRoute;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.config.DirectConfigParser;
import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.PriveBexSdkCore;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.UiModuleBridge;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectSessionStore;
import com.privebex.sdk.restart.AppRestartBridge;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PriveBex SDK direct mode 的稳定 Java 表面。
 *
 * <p>这个入口把配置解析、SDK core 组装与宿主生命周期桥接集中在一起。</p>
 */
public final class PriveBexSdk {
    /**
     * Serializes init, signOut and shutdown so these never interleave; signOut calls shutdown
     * while already holding it, which Java monitors allow.
     */
    private static final Object LOCK = new Object();
    /**
     * Listeners added before a core exists; the copy-on-write list lets init iterate it while
     * addListener or removeListener change it from other threads, and it is emptied only by
     * shutdown.
     */
    private static final CopyOnWriteArrayList<PriveBexSdkListener> pendingListeners = new CopyOnWriteArrayList<>();
    /**
     * Null until init succeeds and again after shutdown; methods copy it into a local so a
     * concurrent shutdown cannot null it between the check and the call.
     */
    private static volatile PriveBexSdkCore core;
    /**
     * 最近一次挂接的宿主 Activity，重启应用时使用。
     */
    private static volatile Activity hostActivity;
    private static volatile Context lastInitContext;
    private static volatile String lastInitConfigJson;
    private static volatile PriveBexSdkUiDelegate pendingUiDelegate;
    /**
     * Code that retryBootstrap reports when there is no core; it starts as CONFIG_INVALID so a
     * retry before any init still has a code, and each failed init overwrites it.
     */
    private static volatile String lastInitErrorCode = SdkErrorCodes.CONFIG_INVALID;

    private PriveBexSdk() {
    }

    /**
     * init 只负责装配 direct-mode core，不在这里触发登录、支付等业务副作用。
     */
    public static void init(Context context, String configJson) {
        synchronized (LOCK) {
            // Only the application context is kept; a null context is stored as null here and then
            // makes the build step below throw, which the catch reports as CONFIG_INVALID.
            lastInitContext = context == null ? null : context.getApplicationContext();
            lastInitConfigJson = configJson;
            // A second init keeps the existing core and its original config and only re-emits a
            // success result; the new configJson is recorded but not parsed.
            if (core != null) {
                core.dispatcher().emit(SdkEvents.ON_INIT_RESULT, Json.object().put("ok", true).put("errorCode", ""));
                return;
            }
            try {
                // Parsing comes first, so a bad config throws before preferences, session store or
                // gateway are created.
                DirectSdkConfig config = DirectConfigParser.parse(configJson);
                SdkPreferences preferences = new SdkPreferences(context.getApplicationContext());
                DirectSessionStore sessionStore = new DirectSessionStore(preferences);
                DirectBusinessGateway gateway = new DirectBusinessGateway(config, sessionStore);
                // The cloud route treats the user as signed in whenever the session store holds a
                // direct JWT, and the lambda reads that at each call rather than once here.
                // DIRECT_GAMECENTER is the same authority mode that
                // PurchaseResult.buildDirectPayload writes.
                PriveBexSdkCore newCore = PriveBexSdkCore.create(
                        context,
                        config,
                        gateway,
                        new DirectCloudSaveRoute(config, gateway.client(), () -> sessionStore.getDirectJwt() != null),
                        sessionStore,
                        pendingUiDelegate,
                        null,
                        "DIRECT_GAMECENTER");
                if (pendingUiDelegate != null) {
                    newCore.setUiDelegate(pendingUiDelegate);
                }
                // The core is published before pending listeners are copied, so a racing
                // addListener either lands in the list copied below or sees the core; the emit
                // comes last so every copied listener receives the success result.
                core = newCore;
                UiModuleBridge.ensureConnectivityUiListener();
                for (PriveBexSdkListener listener : pendingListeners) {
                    newCore.addListener(listener);
                }
                core.dispatcher().emit(SdkEvents.ON_INIT_RESULT, Json.object().put("ok", true).put("errorCode", ""));
            } catch (RuntimeException ex) {
                // Codes from SdkInitException pass through unchanged; any other runtime failure,
                // such as a NullPointerException from a null context, is reported as
                // CONFIG_INVALID.
                String errorCode = ex instanceof SdkInitException
                        ? ((SdkInitException) ex).getErrorCode()
                        : SdkErrorCodes.CONFIG_INVALID;
                lastInitErrorCode = errorCode;
                /**
                 * init 失败仍要通知已注册监听器和 UI delegate。
                 */
                for (PriveBexSdkListener listener : pendingListeners) {
                    // No core was published, so failures reach listeners only through the pending
                    // list, each getting ok=false with the code and the original exception
                    // message.
                    notifyInitFailed(listener, errorCode, ex.getMessage());
                }
                notifyUiStartupError(errorCode);
                // Other exceptions are rethrown wrapped, with only the class name in the message;
                // for example an IllegalStateException surfaces as CONFIG_INVALID with message
                // "init failed: IllegalStateException".
                if (ex instanceof SdkInitException) {
                    throw (SdkInitException) ex;
                }
                throw new SdkInitException(SdkErrorCodes.CONFIG_INVALID,
                        "init failed: " + ex.getClass().getSimpleName());
            }
        }
    }

    private static void notifyUiStartupError(String errorCode) {
        // Reads only the pending delegate; a delegate set while a core existed went straight to
        // the core and is not reached here unless it is also the pending one.
        PriveBexSdkUiDelegate delegate = pendingUiDelegate;
        if (delegate == null) {
            return;
        }
        try {
            // A null or empty code is replaced by CONFIG_INVALID, so the delegate sees a non-empty
            // errorCode field.
            delegate.showBootstrapError(Json.object()
                    .put("errorCode", errorCode == null || errorCode.isEmpty()
                            ? SdkErrorCodes.CONFIG_INVALID : errorCode)
                    .toString());
        } catch (RuntimeException ex) {
            /**
             * 启动错误 UI 是尽力通知；init 结果仍通过 OnInitResult 广播。
             */
            SdkLogger.w("ui startup error dispatch failed: " + ex.getClass().getSimpleName());
        }
    }

    private static void notifyInitFailed(PriveBexSdkListener listener, String errorCode, String message) {
        // Delivery is posted to the main-thread executor, so listeners hear of the failure
        // asynchronously, possibly after init has already thrown to its caller.
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onEvent(SdkEvents.ON_INIT_RESULT,
                            Json.object()
                                    .put("ok", false)
                                    .put("errorCode", errorCode == null ? "" : errorCode)
                                    .put("message", message == null ? "" : message)
                                    .toString());
                } catch (RuntimeException ignored) {
                    // Listener errors must not mask startup failure from the caller.
                }
            }
        });
    }

    /**
     * True only between a successful init and the next shutdown or signOut.
     */
    public static boolean isInitialized() {
        return core != null;
    }

    public static void attachActivity(Activity activity) {
        // Any attach replaces the remembered activity that restartApplication later passes to the
        // restart bridge.
        hostActivity = activity;
        UiModuleBridge.onActivityAttached(activity);
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.activityTracker().attach(activity);
        }
    }

    public static void detachActivity(Activity activity) {
        // Cleared only when the same instance is detached, so a late detach from an older activity
        // does not drop a newer one that has already attached or resumed.
        if (hostActivity == activity) {
            hostActivity = null;
        }
        UiModuleBridge.onActivityDetached(activity);
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.activityTracker().detach(activity);
        }
    }

    public static void onHostResume(Activity activity) {
        // Resume also re-registers the activity with UiModuleBridge, so a returning activity
        // becomes the current host even without a fresh attachActivity call.
        hostActivity = activity;
        UiModuleBridge.onActivityAttached(activity);
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.onHostResume(activity);
        }
    }

    /**
     * Pause and stop leave hostActivity and UiModuleBridge unchanged; only the core is told.
     */
    public static void onHostPause(Activity activity) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.onHostPause(activity);
        }
    }

    public static void onHostStop(Activity activity) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.onHostStop(activity);
        }
    }

    /**
     * Uses the same identity check as detachActivity, but the core receives onHostDestroy instead
     * of a tracker detach.
     */
    public static void onHostDestroy(Activity activity) {
        if (hostActivity == activity) {
            hostActivity = null;
        }
        UiModuleBridge.onActivityDetached(activity);
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.onHostDestroy(activity);
        }
    }

    /**
     * 退出登录会同时清理 Google/direct 身份态，并关闭当前 SDK runtime。
     *
     * @return 本地状态清理与关闭是否成功；过程中出现运行时异常时返回 {@code false}。
     */
    public static boolean signOut() {
        // Returns true even when no core exists, because shutdown then only clears pending state;
        // it returns false only if clearing or shutdown throws. After a true result all listeners
        // and the UI delegate are gone and must be registered again before the next init.
        synchronized (LOCK) {
            PriveBexSdkCore current = core;
            try {
                if (current != null) {
                    /**
                     * Google credential 与 direct session 要一起清。
                     */
                    current.clearGoogleCredentialState();
                    current.clearLocalAccountState();
                }
                shutdown();
                return true;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
    }

    /**
     * 直接停止当前 SDK core，清空 UI delegate 和 listener。
     */
    public static void shutdown() {
        synchronized (LOCK) {
            PriveBexSdkCore current = core;
            // core is nulled before the old core shuts down, so callers reading core stop reaching
            // it while its shutdown runs; pending listeners and delegate are dropped as well.
            core = null;
            pendingUiDelegate = null;
            pendingListeners.clear();
            if (current != null) {
                current.shutdown();
            }
        }
    }

    public static boolean signOutAndRestart() {
        // Restart is attempted only after a successful sign-out, and it uses whatever hostActivity
        // holds at that moment, which detach or destroy may already have cleared.
        if (!signOut()) {
            return false;
        }
        return restartApplication();
    }

    public static boolean restartApplication() {
        return AppRestartBridge.restartApp(hostActivity);
    }

    /**
     * Null is ignored; with a core present the listener goes only to the core, otherwise
     * addIfAbsent queues it once.
     */
    public static void addListener(PriveBexSdkListener listener) {
        if (listener == null) {
            return;
        }
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.addListener(listener);
            return;
        }
        pendingListeners.addIfAbsent(listener);
        // An init that published its core meanwhile may have copied the pending list before this
        // add; the core ignores a listener it already has.
        currentCore = core;
        if (currentCore != null) {
            currentCore.addListener(listener);
        }
    }

    public static void removeListener(PriveBexSdkListener listener) {
        // Removes from both places because a listener added before init stays in the pending list
        // after being copied to the core.
        pendingListeners.remove(listener);
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.removeListener(listener);
        }
    }

    /**
     * 若 UI delegate 先于 init 注册，这里先缓存，等 core 建好后再统一绑定。
     */
    public static void setUiDelegate(PriveBexSdkUiDelegate delegate) {
        // With a core the delegate goes only to the core and pendingUiDelegate keeps its earlier
        // value, which startup-error notices continue to use.
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.setUiDelegate(delegate);
            return;
        }
        pendingUiDelegate = delegate;
    }

    public static void bootstrap() {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            // Connectivity probing starts before the bootstrap flow; with no core the call is
            // dropped silently, whereas retryBootstrap reports the last init error instead.
            currentCore.startConnectivityProbe();
            currentCore.bootstrap().bootstrap();
        }
    }

    /**
     * core 尚未建好时，只能把上次的初始化错误重新交给 UI delegate。
     */
    public static void retryBootstrap() {
        if (core != null) {
            bootstrap();
            return;
        }
        notifyUiStartupError(lastInitErrorCode);
    }

    public static void loginInteractive() {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.bootstrap().loginInteractive();
        }
    }

    public static void acceptLegalDocuments() {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.bootstrap().acceptLegalDocuments();
        }
    }

    public static boolean hasAcceptedCurrentTerms() {
        PriveBexSdkCore currentCore = core;
        return currentCore != null && currentCore.hasAcceptedCurrentTerms();
    }

    public static boolean isSignedIn() {
        PriveBexSdkCore currentCore = core;
        // Sign-in is checked against the current time in whole seconds, e.g. 12,345 ms becomes 12.
        return currentCore != null && currentCore.sessionStore().isSignedIn(System.currentTimeMillis() / 1000L);
    }

    public static String getUserId() {
        PriveBexSdkCore currentCore = core;
        return currentCore == null ? null : currentCore.sessionStore().getUserId();
    }

    public static String getDisplayName() {
        PriveBexSdkCore currentCore = core;
        return currentCore == null ? null : currentCore.sessionStore().getDisplayName();
    }

    public static void startPurchase(String productId) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.purchaseFlow().startPurchase(productId);
        }
    }

    public static boolean canUsePayments() {
        PriveBexSdkCore currentCore = core;
        return currentCore != null && currentCore.purchaseFlow().canUsePayments();
    }

    /**
     * Without a core the price is an empty string, whereas getUserId and getDisplayName return
     * null.
     */
    public static String getLocalizedProductPrice(String productId) {
        PriveBexSdkCore currentCore = core;
        return currentCore == null ? "" : currentCore.purchaseFlow().cachedLocalizedPrice(productId);
    }

    public static void finishPurchase(String transactionKey, boolean localHandled) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.purchaseFlow().finishPurchase(transactionKey, localHandled);
        }
    }

    public static void requestBootstrapExit(String reason) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.bootstrap().requestExit(reason);
        }
    }

    public static void showTip(String message) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.showTip(message);
        }
    }

    public static String getConnectivityStatus() {
        PriveBexSdkCore currentCore = core;
        // Returns the literal "{}" without a core, like getCachedRemoteSnapshot and
        // getUiConfiguration, so callers get an empty JSON object rather than null.
        return currentCore == null ? "{}" : currentCore.connectivitySnapshotJson();
    }

    /**
     * Like setMergeCallback and setLocaleProvider, this is not cached: a provider set before init
     * or after shutdown is dropped and must be set again once a core exists.
     */
    public static void setSnapshotProvider(SnapshotProvider provider) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.setSnapshotProvider(provider);
        }
    }

    public static void setMergeCallback(MergeCallback callback) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.setMergeCallback(callback);
        }
    }

    public static void markCloudDirty(String reason) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.cloud().markCloudDirty(reason);
        }
    }

    public static void saveCloudNow(String reason) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.cloud().saveCloudNow(reason);
        }
    }

    public static String getCachedRemoteSnapshot() {
        PriveBexSdkCore currentCore = core;
        return currentCore == null ? "{}" : currentCore.cloud().getCachedRemoteSnapshot();
    }

    public static void redeemCode(String code) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.redeemManager().redeemCode(code);
        }
    }

    public static void trackEvent(String eventName, String propertiesJson) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.telemetry().track(eventName, propertiesJson);
        }
    }

    public static void flushTelemetry() {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            currentCore.telemetry().flushTelemetry();
        }
    }

    public static String getUiConfiguration() {
        PriveBexSdkCore currentCore = core;
        if (currentCore == null) {
            return "{}";
        }
        CommonSdkConfig cfg = currentCore.config();
        // Missing config values become defaults: empty strings for both asset names and "auto" for
        // locale, while requireAgreementCheckbox is copied as is.
        return Json.object()
                .put("themeAsset", cfg.uiThemeAsset == null ? "" : cfg.uiThemeAsset)
                .put("stringsOverrideAsset", cfg.uiStringsOverrideAsset == null ? "" : cfg.uiStringsOverrideAsset)
                .put("locale", cfg.locale == null ? "auto" : cfg.locale)
                .put("requireAgreementCheckbox", cfg.requireAgreementCheckbox)
                .toString();
    }

    public static void setLocaleProvider(LocaleProviderBridge bridge) {
        PriveBexSdkCore currentCore = core;
        if (currentCore != null) {
            // The host bridge is adapted to the core's provider type through a method reference,
            // and a null bridge is passed on as null.
            currentCore.setLocaleProvider(bridge == null ? null : bridge::currentLocale);
        }
    }

    /**
     * 宿主提供当前 locale 的桥接接口，会同步到当前 core。
     */
    public interface LocaleProviderBridge {
        String currentLocale();
    }
}
