/*
 * Builds the overlay stack in a fixed order, with the optional Aurora background at the bottom,
 * then the loading, error, login, terms and input-blocker layers, and the tip layer on top, all
 * created from one Theme loaded at construction. PriveBexSdkUi reaches each layer through package
 * accessors from posted actions and calls updateAuroraVisibility after each change so the
 * background follows which layer is showing. restoreState replays a cached snapshot after
 * mounting, window insets are passed to the layers, and safePayload gives callers a JSONObject
 * even for bad input.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.privebex.sdk.core.Json;

import org.json.JSONObject;

/*
 * SDK 内置 UI 根容器。
 *
 * 结构：自定义 FrameLayout，直接承载各覆盖层 child。
 */
public final class PriveBexSdkUiRoot extends FrameLayout {

    private final Theme theme;
    private final boolean auroraEnabled;
    private final AuroraBackgroundView auroraBackground;
    private final LoadingOverlay loadingOverlay;
    private final BootstrapErrorPanel bootstrapErrorPanel;
    private final LoginOverlay loginOverlay;
    private final TermsDialogLayer termsDialogLayer;
    private final InteractionBlocker interactionBlocker;
    private final FloatingTipLayer floatingTipLayer;

    PriveBexSdkUiRoot(Context context) {
        super(context);
        // The root is not clickable or focusable and draws nothing itself, so it only takes the
        // touches its child layers handle.
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(true);

        theme = Theme.load(context);
        // Read once; with the fluid background off, the Aurora view is created but not added, and
        // the touch, focus and visibility paths skip it.
        auroraEnabled = theme.fluidBackground;
        auroraBackground = new AuroraBackgroundView(context, theme);
        loadingOverlay = new LoadingOverlay(context, theme);
        bootstrapErrorPanel = new BootstrapErrorPanel(context, theme);
        loginOverlay = new LoginOverlay(context, theme);
        termsDialogLayer = new TermsDialogLayer(context, theme);
        interactionBlocker = new InteractionBlocker(context, theme);
        floatingTipLayer = new FloatingTipLayer(context, theme);

        if (auroraEnabled) addView(auroraBackground, matchParent());
        addView(loadingOverlay, matchParent());
        addView(bootstrapErrorPanel, matchParent());
        addView(loginOverlay, matchParent());
        addView(termsDialogLayer, matchParent());
        addView(interactionBlocker, matchParent());
        // FloatingTipLayer 需要在最上层绘制，最后添加。
        FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        addView(floatingTipLayer, tipParams);
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }

    AuroraBackgroundView auroraBackground() {
        return auroraBackground;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The size check avoids dividing by zero before layout; the pointer is scaled to 0..1,
        // e.g. a touch at (540, 960) on a 1080x1920 root sends (0.5, 0.5). The event is still
        // dispatched normally afterwards.
        if (auroraEnabled && event != null && getWidth() > 0 && getHeight() > 0) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                auroraBackground.onPointer(event.getX() / getWidth(), event.getY() / getHeight());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing window focus resets the pointer so the effect does not stay at the last touch
        // position.
        if (!hasFocus && auroraEnabled) auroraBackground.resetPointer();
    }

    /**
     * 登录页或未 dismiss 的进度遮罩可见时播放 Aurora 背景；错误页或条款弹框可见时显示静态背景、
     * 开启背景模糊并暂停动画；都不可见时隐藏背景。每次状态变更后把 FloatingTipLayer 提到最上层。
     */
    void updateAuroraVisibility() {
        if (!auroraEnabled) return;
        // A visible loading overlay counts only if it is not dismissed, so after
        // dismissBootstrapUi only the login page can keep the animation running.
        boolean loginVisible = loginOverlay.getVisibility() == View.VISIBLE
                || loadingOverlay.getVisibility() == View.VISIBLE && !loadingOverlay.isDismissed();
        boolean termsVisible = termsDialogLayer.getVisibility() == View.VISIBLE;
        boolean bootstrapErrorVisible = bootstrapErrorPanel.getVisibility() == View.VISIBLE;
        boolean modalVisible = bootstrapErrorVisible || termsVisible;
        if (!loginVisible && !modalVisible) {
            auroraBackground.setBackdropBlur(false);
            auroraBackground.hide();
            floatingTipLayer.bringToFront();
            return;
        }
        auroraBackground.showStatic();
        auroraBackground.setBackdropBlur(modalVisible);
        // Example: login visible with the terms dialog open gives a static background, blur on and
        // the animation paused.
        if (loginVisible && !modalVisible) auroraBackground.start();
        else auroraBackground.pause();
        // 覆盖层的 show/hide 可能发生在 tip 之后，每次状态变更后提一次到顶，避免提示被遮住。
        floatingTipLayer.bringToFront();
    }

    LoadingOverlay loadingOverlay() {
        return loadingOverlay;
    }

    BootstrapErrorPanel bootstrapErrorPanel() {
        return bootstrapErrorPanel;
    }

    LoginOverlay loginOverlay() {
        return loginOverlay;
    }

    TermsDialogLayer termsDialogLayer() {
        return termsDialogLayer;
    }

    InteractionBlocker interactionBlocker() {
        return interactionBlocker;
    }

    FloatingTipLayer floatingTipLayer() {
        return floatingTipLayer;
    }

    Theme theme() {
        return theme;
    }

    /**
     * Activity 重建后依 PriveBexSdkUi 缓存的最近一次 payload 重放当前视觉。
     * <p>
     * 全部覆盖层先收起，再按优先级恢复（bootstrap_error > login > progress），
     * 最后恢复输入阻断状态。state 为 null 时只收起全部覆盖层。
     */
    void restoreState(PriveBexSdkUi.RestoredState state) {
        if (state == null) {
            hideAll();
            return;
        }
        hideAll();
        if (state.errorJson != null && !state.errorJson.isEmpty()) {
            bootstrapErrorPanel.show(state.errorJson);
        } else if (state.loginJson != null && !state.loginJson.isEmpty()) {
            loginOverlay.show(state.loginJson);
        } else if (state.progressJson != null && !state.progressJson.isEmpty()) {
            loadingOverlay.showProgress(state.progressJson);
        }
        // The blocked state is applied after the layer choice, even when no payload is restored.
        interactionBlocker.setBlocked(state.interactionBlocked, state.blockedMessageKey);
        updateAuroraVisibility();
    }

    private void hideAll() {
        loadingOverlay.hide();
        bootstrapErrorPanel.hide();
        loginOverlay.hide();
        termsDialogLayer.hide();
        interactionBlocker.setBlocked(false, "");
        // Visible tips are cleared too, so every restore starts without them.
        floatingTipLayer.clear();
        // Hidden unconditionally; updateAuroraVisibility shows it again after a restore if any
        // layer needs it.
        auroraBackground.hide();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The same insets are handed to each padded layer and then passed on to FrameLayout's
        // default handling.
        loadingOverlay.applyInsets(insets);
        bootstrapErrorPanel.applyInsets(insets);
        loginOverlay.applyInsets(insets);
        termsDialogLayer.applyInsets(insets);
        // FloatingTipLayer 也要避开刘海，否则顶部提示会和状态栏重叠。
        floatingTipLayer.applyInsets(insets);
        return super.onApplyWindowInsets(insets);
    }

    /** 给任意 View 设置圆角描边卡片样式。 */
    static void setCardBackground(View view, Theme theme) {
        // 纯色圆角背景 + 细描边。
        GradientDrawable drawable = new GradientDrawable();
        // A 1dp stroke and the theme's corner radius, both converted to pixels with UiMetrics.dp.
        drawable.setColor(theme.cardBackground);
        drawable.setStroke(UiMetrics.dp(view.getContext(), 1), 0xEBFFFFFF);
        drawable.setCornerRadius(UiMetrics.dp(view.getContext(), theme.cardCornerDp));
        view.setBackground(drawable);
        // 去掉 elevation/translationZ，并在 API 28+ 上设置阴影颜色。
        view.setElevation(0f);
        // The shadow colour setters exist only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= 28) {
            view.setOutlineAmbientShadowColor(0x520C1421);
            view.setOutlineSpotShadowColor(0x3D1E2A3E);
        }
        view.setClipToOutline(false);
        view.setTranslationZ(0f);
    }

    static JSONObject safePayload(String payloadJson) {
        try {
            // null is mapped to "", which fails to parse, so null, empty and malformed input all
            // return the Json.object() fallback.
            return new JSONObject(payloadJson == null ? "" : payloadJson);
        } catch (Exception ignored) {
            return Json.object();
        }
    }
}
