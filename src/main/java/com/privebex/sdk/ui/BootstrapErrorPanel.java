/*
 * Shows a full-screen, blocking panel that stays hidden until show(payload) is called. show fills
 * the title and tip from keys in the payload, or maps them from errorCode through
 * StartupErrorCopy, or falls back to generic strings. It then shrinks the tip to fit four lines,
 * clears any retry state and shows the latest connectivity in the bottom status dock. Retry
 * disables its button, hands progress display to the root's loading overlay, hides this panel and
 * asks the SDK to retry. If that call throws, the button is restored. Exit notifies the SDK and
 * quits the host. applyInsets must be called on each inset change to keep the card width and dock
 * position correct.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privebex.sdk.bootstrap.StartupErrorCopy;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.UiModuleBridge;

import org.json.JSONObject;

/**
 * 阻断式居中启动错误浮层。
 * 标题/提示取 payload 的 errorTitleKey / errorTipKey，缺省时按 errorCode 经 StartupErrorCopy 映射。
 * 提供重试与退出操作；底部显示网络/服务连接状态。
 */
final class BootstrapErrorPanel extends FrameLayout {

    private final LinearLayout card;
    private final TextView titleText;
    private final TextView errorTipText;
    private final CharSequence retryIdleLabel;
    private final Button retryButton;
    private final Button exitButton;
    private final ModalCardShadowView cardShadow;
    private final BlockingStatusDock statusDock;
    private final PanelMetrics metrics;
    private final Theme theme;
    /**
     * Set by onRetryClicked and cleared only by resetRetryState, which show, hide and a failed
     * retry dispatch call. While it is set, both buttons ignore taps.
     */
    private boolean retryInFlight;
    private int insetBottom;

    BootstrapErrorPanel(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        metrics = new PanelMetrics(context);
        setBackgroundColor(theme.dialogBackdrop);
        // A clickable, focusable backdrop takes in touches, so views underneath cannot be tapped
        // while the panel is visible.
        setClickable(true);
        setFocusable(true);
        // The panel starts hidden. Only show() makes it visible.
        setVisibility(GONE);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(
                UiMetrics.dp(context, 28),
                UiMetrics.dp(context, 36),
                UiMetrics.dp(context, 28),
                UiMetrics.dp(context, 28));
        PriveBexSdkUiRoot.setCardBackground(card, theme);

        // 固定一行高度，autosize 兜底字号，不省略
        titleText = new TextView(context);
        titleText.setTextColor(theme.primaryText);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleText.setGravity(Gravity.CENTER);
        titleText.setLetterSpacing(-0.02f);
        titleText.setLineSpacing(0f, 1.35f);
        titleText.setMaxLines(1);
        titleText.setEllipsize(null);
        titleText.setHorizontallyScrolling(false);
        titleText.setPadding(0, 0, 0, 0);
        // The title gets one fixed-height line slot. Autosize shrinks it from 20sp down to 13sp in
        // 1sp steps rather than wrapping or cutting it off with an ellipsis.
        titleText.setAutoSizeTextTypeUniformWithConfiguration(
                13, Math.round(TITLE_MAX_SP), 1, TypedValue.COMPLEX_UNIT_SP);

        errorTipText = new TextView(context);
        errorTipText.setTextColor(theme.secondaryText);
        errorTipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TIP_DESIGN_SP);
        errorTipText.setGravity(Gravity.CENTER);
        errorTipText.setLineSpacing(0f, 1.5f);
        errorTipText.setMaxLines(TIP_MAX_LINES);
        errorTipText.setEllipsize(TextUtils.TruncateAt.END);
        errorTipText.setPadding(0, 0, 0, 0);

        // The idle label is cached so resetRetryState can put it back after the in-progress text
        // has replaced it.
        retryIdleLabel = StringsOverride.resolve(context, "chsdk_retry");
        retryButton = new Button(context);
        retryButton.setText(retryIdleLabel);
        retryButton.setTextColor(theme.accentButtonText);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        retryButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        retryButton.setAllCaps(false);
        retryButton.setHeight(UiMetrics.dp(context, 44));
        retryButton.setMinHeight(UiMetrics.dp(context, 44));
        retryButton.setMinimumWidth(0);
        retryButton.setMinWidth(0);
        retryButton.setPadding(0, 0, 0, 0);
        // A stroke colour of 0 tells pillBackground to draw no border. Only the exit button gets
        // an outline.
        retryButton.setBackground(pillBackground(theme.accentButton, 0, context));
        UiMetrics.contentDescription(retryButton, context, "chsdk_cd_retry");
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRetryClicked();
            }
        });

        exitButton = new Button(context);
        exitButton.setText(StringsOverride.resolve(context, "chsdk_exit"));
        exitButton.setTextColor(theme.secondaryButtonText);
        exitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        exitButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        exitButton.setAllCaps(false);
        exitButton.setHeight(UiMetrics.dp(context, 44));
        exitButton.setMinHeight(UiMetrics.dp(context, 44));
        exitButton.setMinimumWidth(0);
        exitButton.setMinWidth(0);
        exitButton.setPadding(0, 0, 0, 0);
        exitButton.setBackground(pillBackground(theme.secondaryButton, 0xFFDADCE0, context));
        UiMetrics.contentDescription(exitButton, context, "chsdk_cd_exit");
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onExitClicked();
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // The slot height is sp × line multiplier × lines × scaledDensity. For example, at
        // scaledDensity 3 the title gets ceil(20 × 1.35 × 1 × 3) = 81 px.
        int titleLinesPx = textSlotPx(context, TITLE_MAX_SP, 1.35f, 1);
        int tipMaxPx = textSlotPx(context, TIP_MAX_SP, 1.5f, TIP_MAX_LINES);
        // The tip height is capped by the same formula at 14sp and 4 lines. At scaledDensity 3
        // that is ceil(14 × 1.5 × 4 × 3) = 252 px.
        errorTipText.setMaxHeight(tipMaxPx);
        content.addView(titleText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, titleLinesPx));
        LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tipParams.setMargins(0, UiMetrics.dp(context, 12), 0, UiMetrics.dp(context, 26));
        content.addView(errorTipText, tipParams);
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        int buttonHeight = UiMetrics.dp(context, 44);
        // Both buttons have zero width and weight 1, so they split the row equally. The exit
        // button's 12dp left margin makes the gap between them.
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                0,
                buttonHeight,
                1f);
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(
                0,
                buttonHeight,
                1f);
        exitParams.setMargins(UiMetrics.dp(context, 12), 0, 0, 0);
        actions.addView(retryButton, retryParams);
        actions.addView(exitButton, exitParams);
        content.addView(actions, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                buttonHeight));
        card.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // This first width ignores system insets. applyInsets later recomputes it after
        // subtracting the left and right insets.
        LayoutParams cardParams = new LayoutParams(
                cardWidthPx(context),
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        addView(card, cardParams);
        cardShadow = new ModalCardShadowView(context);
        cardShadow.setTarget(card);
        // The shadow is inserted at index 0, so it draws below the card it follows, and it is
        // sized to the whole panel.
        addView(cardShadow, 0, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        statusDock = new BlockingStatusDock(context, metrics);
        // The dock only displays status. It is made non-clickable and non-focusable so it takes no
        // clicks or focus.
        statusDock.setClickable(false);
        statusDock.setFocusable(false);
        addView(statusDock, dockLayoutParams(context, dockBottomDp()));
    }

    private int actionHeightDp() {
        return metrics.space(metrics.isCompact() ? 44.0f : 48.0f);
    }

    private int actionMinHeightDp() {
        return Math.max(44, actionHeightDp());
    }

    private int dockBottomDp() {
        return metrics.space(metrics.isCompact() ? 16.0f : 30.0f);
    }

    private static final float TIP_DESIGN_SP = 13.5f;
    private static final float TITLE_MAX_SP = 20.0f;
    private static final int TIP_MIN_SP = 9;
    private static final int TIP_MAX_SP = 14;
    private static final int TIP_MAX_LINES = 4;

    private static int textSlotPx(Context context, float sp, float lineMultiplier, int lines) {
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        // Math.max keeps the result at 1 pixel or more, even for tiny inputs.
        return Math.max(1, (int) Math.ceil(sp * lineMultiplier * lines * density));
    }

    private void fitTipText(final CharSequence text) {
        // The tip is reset to the design size first, so a size shrunk for an earlier message does
        // not carry over. The fitting is posted so that it runs after layout, when the view's
        // width is known.
        errorTipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TIP_DESIGN_SP);
        errorTipText.post(new Runnable() {
            @Override
            public void run() {
                int width = errorTipText.getWidth()
                        - errorTipText.getPaddingLeft()
                        - errorTipText.getPaddingRight();
                // If there is no width yet or the text is empty, the tip keeps the design size.
                if (width <= 0 || text == null || text.length() == 0) {
                    return;
                }
                if (tipFits(text, width, TIP_DESIGN_SP)) {
                    return;
                }
                // This is a binary search between 9sp and 13.5sp. Twelve halvings narrow the range
                // to 4.5/4096, about 0.001sp. best changes only when a size fits, so if no size
                // fits, 9sp is used. For example, the first mid is 11.25. If that fits, lo becomes
                // 11.25.
                float lo = TIP_MIN_SP;
                float hi = TIP_DESIGN_SP;
                float best = TIP_MIN_SP;
                for (int index = 0; index < 12; index++) {
                    float mid = (lo + hi) / 2f;
                    if (tipFits(text, width, mid)) {
                        best = mid;
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
                errorTipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, best);
            }
        });
    }

    private boolean tipFits(CharSequence text, int width, float sp) {
        // The paint is copied so that trying different sizes never changes the paint the TextView
        // itself draws with.
        TextPaint paint = new TextPaint(errorTipText.getPaint());
        // Multiplying by scaledDensity turns sp into pixels the same way setTextSize with
        // COMPLEX_UNIT_SP does, so the measured result matches what the view will draw.
        paint.setTextSize(sp * getResources().getDisplayMetrics().scaledDensity);
        StaticLayout layout = StaticLayout.Builder
                .obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(errorTipText.getLineSpacingExtra(), errorTipText.getLineSpacingMultiplier())
                .setIncludePad(true)
                .build();
        // Only the line count is checked against TIP_MAX_LINES. Height is limited separately by
        // the setMaxHeight call in the constructor.
        return layout.getLineCount() <= TIP_MAX_LINES;
    }

    private int cardWidthPx(Context context) {
        return UiMetrics.sharedCardWidthPx(
                context,
                0,
                0,
                theme.cardWidthPercent,
                420);
    }

    private void onRetryClicked() {
        // This stops a double tap from sending a second retry while the first is being dispatched.
        if (retryInFlight) {
            return;
        }
        retryInFlight = true;
        retryButton.setEnabled(false);
        retryButton.setText(StringsOverride.resolve(getContext(), "chsdk_retry_in_progress"));
        // 立即隐藏错误浮层并显示 loadingOverlay 的重试进度。
        triggerProgressUi();

        try {
            UiModuleBridge.sdkRetryBootstrap();
        } catch (Throwable throwable) {
            // Only the exception's class name is logged. The button is then re-enabled so the user
            // can try again.
            SdkLogger.w("retry dispatch failed: "
                    + throwable.getClass().getSimpleName());
            resetRetryState();
        }
    }

    private void onExitClicked() {
        // 重试进行中忽略退出；否则通知 SDK 后直接退出宿主。
        if (retryInFlight) {
            return;
        }
        // The steps run in order: the SDK is told first, then the panel hides and the aurora
        // visibility is updated, and only then is the host exited.
        UiModuleBridge.sdkRequestBootstrapExit("user_exit");
        hide();
        if (getParent() instanceof PriveBexSdkUiRoot) {
            ((PriveBexSdkUiRoot) getParent()).updateAuroraVisibility();
        }
        HostExit.exitNow(getContext(), HostExit.REASON_BOOTSTRAP_QUIT);
    }

    private void triggerProgressUi() {
        ViewParent parent = getParent();
        // When the parent is not the UI root, no overlay is shown and the panel stays visible with
        // its in-progress label.
        if (parent instanceof PriveBexSdkUiRoot) {
            PriveBexSdkUiRoot root = (PriveBexSdkUiRoot) parent;
            root.loadingOverlay().showRetryProgress();
            hide();
            root.updateAuroraVisibility();
        }
    }

    private void resetRetryState() {
        retryInFlight = false;
        retryButton.setEnabled(true);
        retryButton.setText(retryIdleLabel);
    }

    void show(String payload) {
        JSONObject data = PriveBexSdkUiRoot.safePayload(payload);
        String errorCode = data.optString("errorCode", "");
        String titleKey = data.optString("errorTitleKey", "");
        // For example, a payload that has errorCode but no errorTitleKey gets its title key from
        // StartupErrorCopy.titleKeyFor(errorCode). A missing errorCode is passed on as "".
        if (titleKey.isEmpty()) {
            titleKey = StartupErrorCopy.titleKeyFor(errorCode);
        }
        String tipKey = data.optString("errorTipKey", "");
        if (tipKey.isEmpty()) {
            tipKey = StartupErrorCopy.tipKeyFor(errorCode);
        }
        String title = StringsOverride.resolve(getContext(), titleKey);
        // If the chosen key resolves to null, the generic bootstrap error title is used instead.
        // The tip below uses the same fallback.
        titleText.setText(title != null ? title
                : StringsOverride.resolve(getContext(), "chsdk_bootstrap_error_title"));
        String tip = StringsOverride.resolve(getContext(), tipKey);
        if (tip == null) {
            tip = StringsOverride.resolve(getContext(), "chsdk_bootstrap_error_tip");
        }
        errorTipText.setText(tip);
        // fitTipText runs after setText so that the posted measurement sees the new text.
        fitTipText(tip);
        resetRetryState();
        // The latest known status is pulled here, so the dock is correct at show time rather than
        // waiting for the next onConnectivityChanged.
        applyConnectivityStatus(PriveBexSdkUi.latestConnectivityStatus());
        setVisibility(VISIBLE);
        animateDockIn();
    }

    void onConnectivityChanged(String payload) {
        // A null or empty payload leaves the dock as it is, instead of resetting both statuses to
        // UNKNOWN.
        if (payload == null || payload.isEmpty()) {
            return;
        }
        applyConnectivityStatus(payload);
    }

    private void applyConnectivityStatus(String payload) {
        String networkStatus = AppConnectivityStatus.UNKNOWN;
        String serverStatus = AppConnectivityStatus.UNKNOWN;
        // Missing fields default to UNKNOWN. Any exception while parsing leaves both values as
        // UNKNOWN, and the dock is still updated.
        try {
            JSONObject data = PriveBexSdkUiRoot.safePayload(payload);
            networkStatus = data.optString("networkStatus", AppConnectivityStatus.UNKNOWN);
            serverStatus = data.optString("serverStatus", AppConnectivityStatus.UNKNOWN);
        } catch (Throwable ignored) {
        }
        statusDock.setStatus(networkStatus, serverStatus);
    }

    private void animateDockIn() {
        // Cancelling first means that showing the panel again restarts the fade and slide from
        // alpha 0 and the full offset.
        statusDock.animate().cancel();
        statusDock.setAlpha(0f);
        statusDock.setTranslationY(UiMetrics.dp(getContext(), metrics.space(10.0f)));
        statusDock.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(300L)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private Drawable pillBackground(int fillColor, int strokeColor, Context context) {
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(fillColor);
        normal.setCornerRadius(UiMetrics.dp(context, 22));
        if (strokeColor != 0) {
            normal.setStroke(UiMetrics.dp(context, 1), strokeColor);
        }
        // With a null mask, the ripple is clipped to the rounded content drawable, so the touch
        // feedback follows the pill shape.
        return new RippleDrawable(ColorStateList.valueOf(0x22000000), normal, null);
    }

    void hide() {
        resetRetryState();
        // The dock animation is stopped here so that it does not keep running on a hidden panel.
        statusDock.animate().cancel();
        setVisibility(GONE);
    }

    void applyInsets(WindowInsets insets) {
        // Padding by the system insets keeps the card and the dock clear of the status and
        // navigation bars.
        setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
        LayoutParams params = (LayoutParams) card.getLayoutParams();
        if (params != null) {
            // The card width is recomputed with the horizontal insets taken into account, using
            // the same theme percentage and 420 value as cardWidthPx.
            params.width = UiMetrics.sharedCardWidthPx(
                    getContext(),
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetRight(),
                    theme.cardWidthPercent,
                    420);
            card.setLayoutParams(params);
        }
        insetBottom = insets.getSystemWindowInsetBottom();
        applyDockLayout();
    }

    private void applyDockLayout() {
        LayoutParams params = (LayoutParams) statusDock.getLayoutParams();
        if (params == null) {
            params = dockLayoutParams(getContext(), dockBottomDp());
        }
        // Gravity, size and bottom margin are set again on every call. The margin is 16 or 30 on
        // the spacing scale, depending on whether the metrics are compact. If the dock has no
        // layout params yet, new ones are created.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        params.bottomMargin = UiMetrics.dp(getContext(), dockBottomDp());
        statusDock.setLayoutParams(params);
    }

    private static LayoutParams dockLayoutParams(Context context, int bottomDp) {
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = UiMetrics.dp(context, bottomDp);
        return params;
    }
}
