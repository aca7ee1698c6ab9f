/*
 * Keeps the built-in SDK overlay as one static view tree mounted on the attached Activity's
 * DecorView, and caches the latest progress, terms, login and error payloads in static volatile
 * fields so a later attach can replay them through restoreState. Each delegate callback first
 * updates that cache on the calling thread, then posts a UiAction to the root view so the view
 * changes run through its message queue. install reads configuration and registers a delegate,
 * attach mounts and restores, detach unmounts, and uninstall resets the cached state.
 * dismissBootstrapUi sets a flag that makes restores hide every layer until the next progress
 * call.
 */
package com.privebex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.UiModuleBridge;

import java.util.Locale;

import org.json.JSONObject;

/*
 * SDK 内置 UI 门面。
 *
 * 职责：
 * - 只管理 UI View 与覆盖状态，不参与登录、支付、账号绑定或生命周期决策。
 * - 通过 UiModuleBridge 与业务模块交互。
 * - 所有 UI 操作都 post 到 root；Activity detach/re-attach 后可按缓存的 payload 恢复。
 *
 * 周期：install → attach Activity 覆盖到 DecorView → detach 清理覆盖层。
 */
public final class PriveBexSdkUi implements PriveBexSdkUiDelegate {

    /**
     * 覆盖层状态快照：让 Activity 重建后能恢复"进度页 / 登录页 / 锁死点击 / 错误页"。
     */
    static final class RestoredState {
        /**
         * Each JSON field holds the raw payload last given to the matching delegate call; an empty
         * string means that layer is not restored.
         */
        String progressJson;
        String termsJson;
        String loginJson;
        String errorJson;
        /**
         * Copied from the static blocked flag and applied after the layer choice, whichever layer
         * is restored.
         */
        boolean interactionBlocked;
        String blockedMessageKey;
    }

    /**
     * One overlay instance shared across Activities; it is moved between DecorViews on attach and
     * set back to null on mount failure or uninstall so root() can build a new one.
     */
    private static volatile PriveBexSdkUiRoot uiRoot;
    /**
     * Guards registerConnectivityPush so the listener is set once, until uninstall or a failed
     * registration clears it.
     */
    private static volatile boolean connectivityPushRegistered;
    /**
     * The only Activity that detach(activity) acts on; also the context used to load the strings
     * override and to rebuild a missing root.
     */
    private static volatile Activity attachedActivity;
    /** 最近一次进度 payload JSON；为空表示无进度页。 */
    private static volatile String lastBootstrapProgress = "";
    private static volatile String lastTermsJson = "";
    private static volatile String lastLoginJson = "";
    private static volatile String lastBootstrapError = "";
    /**
     * Set by dismissBootstrapUi and cleared by showBootstrapProgress; while true, restoredState
     * returns null and attach hides every overlay.
     */
    private static volatile boolean bootstrapUiDismissed;
    private static volatile boolean interactionBlocked;
    private static volatile String blockedMessageKey = "";
    /**
     * Seeded from the module's persisted acceptance in showTerms and set by markTermsAccepted;
     * reset when progress returns to config_validating or legal_fetching.
     */
    private static volatile boolean termsAcceptedInUi;
    /**
     * Locale tag from the UI configuration, never empty; "auto" keeps the Activity's own locale.
     */
    private static volatile String configuredLocale = "auto";
    private static volatile String pendingStringsOverrideAsset = "";

    private PriveBexSdkUi() {
    }

    /** 安装内置 UI 代理。 */
    public static synchronized void install() {
        // Configuration is read again on every call, even when a root already exists.
        applyUiConfiguration();
        // All delegate state is static, so registering a new instance here behaves the same as
        // re-registering the earlier one.
        if (uiRoot != null) {
            UiModuleBridge.sdkSetUiDelegate(current());
            return;
        }
        PriveBexSdkUi delegate = new PriveBexSdkUi();
        UiModuleBridge.sdkSetUiDelegate(delegate);
    }

    /**
     * 启动期错误直接驱动错误页：install + attach + showBootstrapError，
     * 非主线程调用时切到 Activity 的 UI 线程执行。
     */
    public static void showStartupError(Activity activity, final String errorJson) {
        // Null or empty error JSON becomes "{}" so the error panel always receives an object
        // string.
        final String payload = errorJson == null || errorJson.isEmpty() ? "{}" : errorJson;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                install();
                if (activity != null) attach(activity);
                // A fresh instance is enough because every delegate method works on static state.
                PriveBexSdkUi ui = new PriveBexSdkUi();
                ui.showBootstrapError(payload);
            }
        };
        // When activity is null, the runnable runs on the caller's thread, whichever thread that
        // is.
        if (activity != null && Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    /** 从模块侧拉取 UI 配置：主题资源、文案覆盖资源与 locale。 */
    private static void applyUiConfiguration() {
        try {
            // safePayload keeps a null or malformed configuration from throwing here, so each
            // optString and optBoolean falls back to its default.
            JSONObject config = PriveBexSdkUiRoot.safePayload(UiModuleBridge.sdkGetUiConfiguration());
            String theme = config.optString("themeAsset", "");
            if (!theme.isEmpty()) Theme.setAssetPath(theme);
            // Overwritten even when the key is absent, so an empty value stops a later attach from
            // reloading an earlier override.
            pendingStringsOverrideAsset = config.optString("stringsOverrideAsset", "");
            Context context = activityForConfig();
            if (context != null) StringsOverride.load(context, pendingStringsOverrideAsset);
            String locale = config.optString("locale", "auto");
            configuredLocale = locale == null || locale.isEmpty() ? "auto" : locale;
        } catch (Throwable ignored) {
            // 配置读取失败时保留已有设置。
        }
    }

    /** 没有已 attach 的 Activity 时返回 null（文案覆盖会在 attach 时再加载）。 */
    private static Context activityForConfig() {
        return attachedActivity;
    }

    /** 移除内置 UI 并清空缓存状态。 */
    public static synchronized void uninstall() {
        // detach(null) removes the root from its parent before the reference is dropped, so the
        // old view does not stay on a DecorView.
        detach(null);
        uiRoot = null;
        // Cleared so the next successful mount registers the connectivity listener again.
        connectivityPushRegistered = false;
        lastBootstrapProgress = "";
        lastTermsJson = "";
        lastLoginJson = "";
        lastBootstrapError = "";
        bootstrapUiDismissed = false;
        interactionBlocked = false;
        blockedMessageKey = "";
        termsAcceptedInUi = false;
    }

    /** 将 UI 覆盖到 Activity DecorView；重复 attach 同一 Activity 是安全空转。 */
    public static synchronized void attach(Activity activity) {
        if (activity == null) return;
        // Stored before mounting, so root() and activityForConfig see this Activity even if
        // mounting fails below.
        attachedActivity = activity;
        HostExit.CurrentActivityHolder.set(activity);
        // UI 创建期 / 状态恢复期的任何异常都在此吞掉并上报为 UI 不可用。
        try {
            // install 时可能还没有 Activity，文案覆盖在 attach 时再加载一次。
            if (pendingStringsOverrideAsset != null && !pendingStringsOverrideAsset.isEmpty()) {
                StringsOverride.load(activity, pendingStringsOverrideAsset);
            }
            // ensureRoot reports availability itself and returns null only after reporting
            // failure, so there is nothing to restore then.
            PriveBexSdkUiRoot root = ensureRoot(activity);
            if (root == null) return;
            // attach 完成后基于最近一次 payload 恢复 UI 状态。
            root.restoreState(restoredState());
        } catch (Throwable t) {
            // Dropping the root lets the next root() call try to build a new one on the attached
            // Activity.
            uiRoot = null;
            SdkLogger.e("built-in ui attach failed: " + t.getClass().getSimpleName(), t);
            UiModuleBridge.reportUiUnavailable("UI_CREATE_FAILED", t.getClass().getSimpleName());
        }
    }

    /** 从 DecorView 移除覆盖层；activity 为 null 时无条件移除。 */
    public static synchronized void detach(Activity activity) {
        // A detach from an Activity that is no longer the attached one is ignored, so an old
        // Activity's teardown does not remove the overlay from its successor.
        if (activity != null && attachedActivity != activity) return;
        if (uiRoot != null) {
            // The root stays cached after removal, so a later attach reuses the same instance and
            // its child layers.
            ViewGroup parent = (ViewGroup) uiRoot.getParent();
            if (parent != null) parent.removeView(uiRoot);
        }
        HostExit.CurrentActivityHolder.clear(attachedActivity);
        attachedActivity = null;
    }

    /**
     * 返回缓存的 UI payload 快照；bootstrap UI 已 dismiss 时返回 null，表示无需恢复任何覆盖层。
     */
    private static RestoredState restoredState() {
        // A null result makes restoreState hide every layer; dismissBootstrapUi has already
        // emptied the cached payloads as well.
        if (bootstrapUiDismissed) return null;
        RestoredState state = new RestoredState();
        state.progressJson = lastBootstrapProgress;
        state.termsJson = lastTermsJson;
        state.loginJson = lastLoginJson;
        state.errorJson = lastBootstrapError;
        state.interactionBlocked = interactionBlocked;
        state.blockedMessageKey = blockedMessageKey;
        return state;
    }

    /**
     * 若配置了非 "auto" 的 locale，则返回带该 locale 的 Configuration Context，
     * 让资源按该语言解析；否则原样返回。
     */
    private static Context withConfiguredLocale(Context context) {
        String locale = configuredLocale;
        if (context == null || locale == null || locale.isEmpty() || "auto".equalsIgnoreCase(locale)) {
            return context;
        }
        try {
            // Splits on hyphen or underscore: "zh-TW" gives language zh and country TW, "ja" only
            // a language; any parts after the second are ignored.
            String[] tags = locale.split("[-_]");
            Locale target = tags.length > 1
                    ? new Locale(tags[0], tags[1])
                    : new Locale(tags[0]);
            // The Activity's configuration is copied so only the locale differs; the root is built
            // with this context, so the locale is fixed when the root is created.
            Configuration base = new Configuration(context.getResources().getConfiguration());
            base.setLocale(target);
            return context.createConfigurationContext(base);
        } catch (Throwable ignored) {
            return context;
        }
    }

    private static PriveBexSdkUiRoot ensureRoot(Activity activity) {
        // Without an Activity, only a root that already has a parent is returned; nothing is
        // created or mounted.
        if (activity == null) return uiRoot != null && uiRoot.getParent() != null ? uiRoot : null;
        // A root that already has any parent is reused as it is, and availability is reported
        // again.
        if (uiRoot != null && uiRoot.getParent() != null) {
            UiModuleBridge.reportUiAvailable();
            return uiRoot;
        }
        try {
            // Created only when missing; later mounts reuse the instance with its existing layers.
            if (uiRoot == null) uiRoot = new PriveBexSdkUiRoot(withConfiguredLocale(activity));
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // A view can have only one parent, so the root is removed from its previous parent
            // before being added full size after the decor's existing children.
            if (uiRoot.getParent() != decor) {
                ViewGroup oldParent = (ViewGroup) uiRoot.getParent();
                if (oldParent != null) oldParent.removeView(uiRoot);
                decor.addView(uiRoot, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            UiModuleBridge.reportUiAvailable();
            // Attempted after every successful mount; the flag makes it a no-op once registration
            // has succeeded.
            registerConnectivityPush();
            return uiRoot;
        } catch (Throwable t) {
            // 创建或挂载失败：UI 视为 unavailable 并上报给模块侧。
            uiRoot = null;
            SdkLogger.e("built-in ui mount failed: " + t.getClass().getSimpleName(), t);
            UiModuleBridge.reportUiUnavailable("UI_CREATE_FAILED", t.getClass().getSimpleName());
            return null;
        }
    }

    private static void registerConnectivityPush() {
        if (connectivityPushRegistered) return;
        connectivityPushRegistered = true;
        try {
            UiModuleBridge.setConnectivityUiListener(new PriveBexSdkListener() {
                @Override
                public void onEvent(String type, String payloadJson) {
                    // The event type is ignored; every event is treated as a connectivity status
                    // payload.
                    onConnectivityPush(payloadJson);
                }
            });
        } catch (Throwable e) {
            // 注册失败只影响实时推送；下次挂载时会重试。
            connectivityPushRegistered = false;
            SdkLogger.w("connectivity status subscription failed: " + e.getClass().getSimpleName());
        }
    }

    public static void onConnectivityPush() {
        // 拉一次最新状态再转派。
        onConnectivityPush(latestConnectivityStatus());
    }

    /**
     * Forwarded only to the error panel and not cached, so a restore does not replay it.
     */
    private static void onConnectivityPush(final String payloadJson) {
        postToRoot(new UiAction() {
            @Override
            public void run(PriveBexSdkUiRoot root) {
                root.bootstrapErrorPanel().onConnectivityChanged(payloadJson);
            }
        });
    }

    static String latestConnectivityStatus() {
        try {
            String status = UiModuleBridge.sdkGetConnectivityStatus();
            // A null, empty or failing status read all become "{}".
            return status == null || status.isEmpty() ? "{}" : status;
        } catch (Throwable ignored) {
            return "{}";
        }
    }

    /**
     * If the root was dropped after a failure, a mount on the attached Activity is retried; with
     * no Activity the result stays null.
     */
    private static PriveBexSdkUiRoot root() {
        PriveBexSdkUiRoot root = uiRoot;
        if (root == null && attachedActivity != null) {
            // 覆盖层不存在但仍有 Activity 时，兜底重建 DecorView 覆盖层。
            ensureRoot(attachedActivity);
            root = uiRoot;
        }
        return root;
    }

    private static void postToRoot(final UiAction action) {
        final PriveBexSdkUiRoot root = root();
        // Without a root the action is dropped; the cached fields still let a later attach restore
        // the state.
        if (root == null) return;
        // Posting defers the view change to the root's message queue, so callers on other threads
        // never touch the views directly.
        root.post(new Runnable() {
            @Override
            public void run() {
                action.run(root);
            }
        });
    }

    /**
     * Receives the root captured when the action was posted, not whichever root exists when it
     * runs.
     */
    private interface UiAction {
        void run(PriveBexSdkUiRoot root);
    }

    @Override
    public void showBootstrapProgress(final String payloadJson) {
        // 主动 show 时重新允许恢复。
        bootstrapUiDismissed = false;
        // 缓存最新进度 payload 供 Activity 重建后恢复覆盖层。
        lastBootstrapProgress = payloadJson == null ? "" : payloadJson;
        // 清掉上一轮错误 JSON，避免误恢复旧错误页。
        lastBootstrapError = "";
        // 进度切到 config_validating / legal_fetching 时清空旧条款缓存、勾选状态与登录缓存。
        String st = PriveBexSdkUiRoot.safePayload(payloadJson).optString("stage", "");
        // Example: stage "legal_fetching" clears terms, acceptance and login;
        // "waiting_interactive_login" keeps the login payload; any other stage, including a
        // missing one, clears only the login payload.
        if ("config_validating".equals(st) || "legal_fetching".equals(st)) {
            lastTermsJson = "";
            termsAcceptedInUi = false;
            lastLoginJson = "";
        } else if (!"waiting_interactive_login".equals(st)) {
            lastLoginJson = "";
        }
        postToRoot(new UiAction() {
            @Override
            public void run(PriveBexSdkUiRoot root) {
                root.loadingOverlay().showProgress(payloadJson);
                root.bootstrapErrorPanel().hide();
                root.updateAuroraVisibility();
                String stage = PriveBexSdkUiRoot.safePayload(payloadJson).optString("stage", "");
                // 登录进行中或后续核心流程阶段：收起登录页与条款弹框，让用户看到进度。
                boolean reentersBusy = "silent_signing_in".equals(stage) || "authenticating".equals(stage)
                        || "interactive_signing_in".equals(stage);
                // Stages in which a login page or terms dialog left from earlier must close;
                // waiting_interactive_login and unlisted stages leave them as they are.
                boolean staleLoginShouldHide = reentersBusy || "config_validating".equals(stage)
                        || "legal_fetching".equals(stage)
                        || "terms_gate".equals(stage)
                        || "billing_initializing".equals(stage)
                        || "cloud_syncing".equals(stage)
                        || "order_recovering".equals(stage);
                if (stage.equals("waiting_interactive_login")) {
                    // 等待交互登录：隐藏进度与错误页，若有缓存的登录参数则重新显示登录页。
                    root.loadingOverlay().hide();
                    root.bootstrapErrorPanel().hide();
                    // lastLoginJson is read when the action runs, so a showLogin made in between
                    // is the payload shown.
                    if (!lastLoginJson.isEmpty()) root.loginOverlay().show(lastLoginJson);
                }
                if (staleLoginShouldHide) {
                    root.loginOverlay().hide();
                    root.termsDialogLayer().hide();
                }
                // Busy only for the three signing-in stages; every other stage clears it.
                root.loginOverlay().setBusy(reentersBusy);
            }
        });
    }

    @Override
    public void showTerms(String termsJson) {
        // Only caches the payload and hides the dialog layer; the cached JSON is read back through
        // currentTermsJson and isCheckboxRequired.
        lastTermsJson = termsJson == null ? "" : termsJson;
        // 勾选状态以 SDK 持久化的当前条款接受状态为准。
        termsAcceptedInUi = UiModuleBridge.sdkHasAcceptedCurrentTerms();
        postToRoot(new UiAction() {
            @Override
            public void run(PriveBexSdkUiRoot root) {
                root.termsDialogLayer().hide();
                root.updateAuroraVisibility();
            }
        });
    }

    @Override
    public void showLogin(final String payloadJson) {
        // Cached so a waiting_interactive_login stage or a restore can show the login page again.
        lastLoginJson = payloadJson == null ? "" : payloadJson;
        postToRoot(new UiAction() {
            @Override
            public void run(PriveBexSdkUiRoot root) {
                root.loadingOverlay().hide();
                root.termsDialogLayer().hide();
                root.bootstrapErrorPanel().hide();
                root.loginOverlay().show(payloadJson);
                // Clears any busy state left from a signing-in stage when a login page is shown.
                root.loginOverlay().setBusy(false);
                root.updateAuroraVisibility();
            }
        });
    }

    @Override
    public void setInteractionBlocked(final boolean blocked, final String messageKey) {
        interactionBlocked = blocked;
        // When unblocking, the cached key becomes empty, while the posted action passes the
        // original key to the blocker.
        blockedMessageKey = blocked ? messageKey : "";
        postToRoot(new UiAction() {
            @Override
            public void run(PriveBexSdkUiRoot root) {
                root.interactionBlocker().setBlocked(blocked, messageKey);
            }
        });
    }

    @Override
    public void showTip(final String message) {
        // Tips are not cached; restoreState clears visible tips through hideAll.
        postToRoot(new UiAction() {
            @Override
            public void run(PriveBexSdkUiRoot root) {
                root.floatingTipLayer().showTip(message);
            }
        });
    }

    @Override
    public void showBootstrapError(final String payloadJson) {
        // 缓存最新错误 payload，供 Activity 重建后恢复。
        lastBootstrapError = payloadJson == null ? "" : payloadJson;
        // The login payload is dropped so a restore shows the error; the progress payload is kept
        // but ranks below the error in restoreState.
        lastLoginJson = "";
        postToRoot(new UiAction() {
            @Override
            public void run(PriveBexSdkUiRoot root) {
                root.loadingOverlay().hide();
                root.loginOverlay().hide();
                root.termsDialogLayer().hide();
                root.loginOverlay().setBusy(false);
                root.bootstrapErrorPanel().show(payloadJson);
                root.updateAuroraVisibility();
            }
        });
    }

    @Override
    public void dismissBootstrapUi() {
        // The flag alone makes restoredState return null; the payloads are emptied too so the next
        // progress call starts without stale terms, login or error.
        bootstrapUiDismissed = true;
        lastBootstrapProgress = "";
        lastTermsJson = "";
        lastLoginJson = "";
        lastBootstrapError = "";
        // 隐藏所有 bootstrap 覆盖层，但保留 FloatingTipLayer 中的提示。
        postToRoot(new UiAction() {
            @Override
            public void run(PriveBexSdkUiRoot root) {
                // dismiss rather than hide: updateAuroraVisibility checks isDismissed, so a
                // dismissed loading overlay does not keep the background running.
                root.loadingOverlay().dismiss();
                root.loginOverlay().hide();
                root.termsDialogLayer().hide();
                root.bootstrapErrorPanel().hide();
                root.interactionBlocker().setBlocked(false, "");
                root.updateAuroraVisibility();
            }
        });
    }

    private static PriveBexSdkUiDelegate current() {
        return new PriveBexSdkUi();
    }

    /** 当前缓存的条款 JSON。 */
    static String currentTermsJson() {
        return lastTermsJson;
    }

    /** 当前条款是否已在 UI 中被接受。 */
    static boolean currentTermsAccepted() {
        return termsAcceptedInUi;
    }

    /** 登录页勾选协议后更新状态。 */
    static void markTermsAccepted() {
        termsAcceptedInUi = true;
    }

    /**
     * 条款 gate 是否要求强制勾选。
     * 配置项 {@code requireAgreementCheckbox}（默认 true）或 termsJson.requireCheckbox 任一为 true 即要求勾选。
     */
    static boolean isCheckboxRequired() {
        // Example: a configuration without requireAgreementCheckbox yields true whatever the terms
        // say; the checkbox is optional only when the configuration sets it false and the terms
        // JSON lacks requireCheckbox or sets it false.
        boolean config;
        try {
            config = PriveBexSdkUiRoot.safePayload(UiModuleBridge.sdkGetUiConfiguration())
                    .optBoolean("requireAgreementCheckbox", true);
        } catch (Throwable ignored) {
            config = true;
        }
        boolean terms;
        try {
            // Empty or malformed terms JSON throws and counts as not requiring the checkbox.
            terms = new JSONObject(lastTermsJson).optBoolean("requireCheckbox", false);
        } catch (Exception ignored) {
            terms = false;
        }
        return config || terms;
    }
}
