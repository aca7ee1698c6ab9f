/*
 * Shows a full-screen overlay that blocks touches and holds a centered card with a spinning ring,
 * a status line with cycling dots, a gradient progress bar with a moving highlight band, and a
 * percentage. Callers drive it through showProgress or showRetryProgress, then dismiss (fade out)
 * or hide (immediate). Progress only moves forward: each new target is tweened from the previous
 * target over a short animation, and the bar, drawable and percent text are always updated
 * together through applyProgress. The ellipsis ticker and the highlight animator run only while
 * the overlay is shown, and inset and size changes recompute the card width.
 */
package com.privebex.sdk.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 登录侧「激活 / 加载中」蒙版。
 * <p>居中圆角卡片，内含轻量圆环加载动画、品牌色进度条、动态省略号状态文案与大号百分比。</p>
 */
final class LoadingOverlay extends FrameLayout {

    private static final long ELLIPSIS_INTERVAL_MS = 350L;
    private static final long PROGRESS_ANIM_MS = 200L;
    /** 扫光动画周期。 */
    private static final long SHEEN_ANIM_MS = 2200L;

    /**
     * Colors and text sizes for the card and labels; also supplies the card width percentage used
     * by cardWidthPx.
     */
    private final Theme theme;
    private final LinearLayout card;
    private final ModalCardShadowView cardShadow;
    private final TextView loadingText;
    private final TextView statusText;
    private final TextView percentText;
    private final ProgressBar progressBar;
    /** 进度条扫光；动画关闭时不启动。 */
    private final SheenProgressDrawable sheenDrawable = new SheenProgressDrawable();
    /**
     * Bound to the main looper so the ellipsis ticker touches views on the UI thread wherever the
     * handler is created.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ValueAnimator progressAnimator = ValueAnimator.ofFloat(0f, 1f);
    private final ValueAnimator sheenAnimator = ValueAnimator.ofFloat(0f, 1f);

    /**
     * Set by every show call and cleared only by hide, so it stays true during the dismiss fade;
     * isVisibleOverlay reports it.
     */
    private boolean visible;
    /**
     * True from the start of dismiss until the next show call; isDismissed reports it.
     */
    private boolean dismissed;
    /** 当前已显示的进度百分比（整数）；只接受单调不减的推进。 */
    private int shownProgress;
    /**
     * Start value of the current progress tween; the tween interpolates from here to
     * shownProgress.
     */
    private int animFromProgress;

    private int ellipsisDots;
    /**
     * Localized stage text; updateEllipsis appends the dots to it.
     */
    private String statusLabel = "";
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;

    private final Runnable ellipsisTicker = new Runnable() {
        @Override
        public void run() {
            // Cycles 0, 1, 2, 3, 0 dots, so the status reads label, "label.", "label..",
            // "label..." in turn.
            ellipsisDots = (ellipsisDots + 1) % 4;
            updateEllipsis();
            // Reposts itself, so it runs until stopTickers removes it.
            handler.postDelayed(this, ELLIPSIS_INTERVAL_MS);
        }
    };

    LoadingOverlay(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        shownProgress = 0;
        animFromProgress = 0;

        setBackgroundColor(Color.TRANSPARENT);
        // A clickable, focusable overlay consumes touches so views beneath it cannot be used while
        // it is shown.
        setClickable(true);
        setFocusable(true);
        // Starts hidden; the show methods make it visible.
        setVisibility(GONE);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(28), dp(36), dp(28), dp(32));
        PriveBexSdkUiRoot.setCardBackground(card, theme);
        // Elevation is zeroed; the card's shadow comes from cardShadow, which is placed behind it.
        card.setElevation(0);

        LoadingOrbView orb = new LoadingOrbView(context);

        loadingText = new TextView(context);
        loadingText.setText(StringsOverride.resolve(getContext(), "chsdk_loading_title"));
        loadingText.setTextColor(theme.primaryText);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.titleSp);
        loadingText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setLetterSpacing(-0.02f);

        statusText = new TextView(context);
        statusText.setTextColor(theme.secondaryText);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.bodySp);
        statusText.setGravity(Gravity.CENTER);

        percentText = new TextView(context);
        percentText.setTextColor(theme.primaryText);
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        percentText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        percentText.setGravity(Gravity.CENTER);
        percentText.setText("0%");

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        sheenDrawable.setCornerRadius(dp(3));
        progressBar.setProgressDrawable(sheenDrawable);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        sheenDrawable.setProgress(0f);

        // Insets are still zero here, so this is a first width; applyInsets and onSizeChanged
        // recompute it later.
        int cardW = cardWidthPx(context);
        card.setLayoutParams(new LinearLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams orbLp = new LinearLayout.LayoutParams(dp(38), dp(38));
        orbLp.setMargins(0, 0, 0, dp(18));
        body.addView(orb, orbLp);
        body.addView(loadingText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.setMargins(0, dp(8), 0, 0);
        body.addView(statusText, statusLp);

        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(6));
        barLp.setMargins(0, dp(24), 0, dp(12));
        body.addView(progressBar, barLp);

        body.addView(percentText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // These FrameLayout params replace the LinearLayout params set earlier once the card is
        // added, which is what recalculateLayout's cast relies on.
        LayoutParams cardLp = new LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        card.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(card, cardLp);
        cardShadow = new ModalCardShadowView(context);
        cardShadow.setTarget(card);
        // Index 0 places the shadow view beneath the card in drawing order.
        addView(cardShadow, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 进度补间动画。
        progressAnimator.setDuration(PROGRESS_ANIM_MS);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                // Reads the target at each frame, so the tween always ends on the latest
                // shownProgress.
                int target = shownProgress;
                // Example: from 20 to a target of 60 at f = 0.5 gives 20 + round(40 × 0.5) = 40.
                int value = animFromProgress + Math.round((target - animFromProgress) * f);
                applyProgress(value);
            }
        });
        sheenAnimator.setDuration(SHEEN_ANIM_MS);
        sheenAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // With REVERSE the highlight sweeps 0 to 1 over 2200 ms and then back, without a jump
        // between cycles.
        sheenAnimator.setRepeatMode(ValueAnimator.REVERSE);
        sheenAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sheenDrawable.setSheenPosition((float) animation.getAnimatedValue());
            }
        });
    }

    /**
     * The single place where progress reaches the screen, keeping the bar, the drawable fraction
     * (value / 100) and the percent text in step.
     */
    private void applyProgress(int value) {
        progressBar.setProgress(value);
        sheenDrawable.setProgress(value / 100f);
        percentText.setText(value + "%");
    }

    /**
     * 显示/推进进度。载荷 JSON：{@code {"statusKey":"…","progress":0-100}}。
     * progress 小于当前进度时只更新状态文案，不回退进度。
     */
    void showProgress(String payloadJson) {
        JSONObject payload = PriveBexSdkUiRoot.safePayload(payloadJson);
        statusLabel = localizedStage(payload.optString("statusKey", ""));
        int next = payload.optInt("progress", 0);
        int previous = shownProgress;
        // A lower value is ignored, so 30 after 60 changes only the status text. An equal value is
        // applied directly without a tween; this also draws the initial 0.
        if (next >= previous) {
            shownProgress = next;
            if (next > previous) {
                // The tween starts from the previous target, not from a mid-tween on-screen value.
                animFromProgress = previous;
                progressAnimator.start();
            } else {
                applyProgress(next);
            }
        }
        visible = true;
        dismissed = false;
        // Cancels a running dismiss fade and restores full opacity, so a show that arrives during
        // the fade leaves the overlay opaque.
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        // Refreshes the text at once with the new label instead of waiting for the next tick.
        updateEllipsis();
        startTickers();
        startSheenIfEnabled();
    }

    /**
     * 重试时的进度状态：重置进度与状态文案。
     */
    void showRetryProgress() {
        statusLabel = localizedStage("");
        shownProgress = 0;
        // Must come before applyProgress(0). A tween still running would otherwise overwrite the
        // reset on its next frame with a value between animFromProgress and 0.
        progressAnimator.cancel();
        applyProgress(0);
        visible = true;
        dismissed = false;
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        updateEllipsis();
        startTickers();
        startSheenIfEnabled();
    }

    private String localizedStage(String key) {
        // An empty or null key falls back to the default loading text.
        if (key == null || key.isEmpty()) {
            return StringsOverride.resolve(getContext(), "chsdk_loading_default");
        }
        // Stage keys map to resources named with the stage prefix; an unresolved key also falls
        // back to the default text.
        String resolved = StringsOverride.resolve(getContext(), "chsdk_stage_" + key);
        if (resolved != null) {
            return resolved;
        }
        return StringsOverride.resolve(getContext(), "chsdk_loading_default");
    }

    /**
     * 收尾退场：淡出后隐藏并恢复透明度。退场期间不再推进进度。
     */
    void dismiss() {
        // Flag first, then tickers and animators stop, so progress and the highlight freeze while
        // the view fades over 220 ms.
        dismissed = true;
        stopTickers();
        progressAnimator.cancel();
        sheenAnimator.cancel();
        animate().alpha(0f).setDuration(220L).withEndAction(new Runnable() {
            @Override
            public void run() {
                hide();
                // Alpha goes back to 1 after the view is gone, so the next show does not start
                // transparent.
                setAlpha(1f);
            }
        }).start();
    }

    /** 立即隐藏。 */
    void hide() {
        // progressAnimator is not cancelled here; only the tickers and the highlight stop.
        visible = false;
        stopTickers();
        sheenAnimator.cancel();
        setVisibility(GONE);
    }

    void applyInsets(WindowInsets insets) {
        insetLeft = insets.getSystemWindowInsetLeft();
        insetTop = insets.getSystemWindowInsetTop();
        insetRight = insets.getSystemWindowInsetRight();
        insetBottom = insets.getSystemWindowInsetBottom();
        // Padding keeps the centered card clear of the system bars. The stored left and right
        // insets also narrow the width computed by cardWidthPx.
        setPadding(insetLeft, insetTop, insetRight, insetBottom);
        recalculateLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recalculateLayout();
    }

    private int cardWidthPx(Context context) {
        // The width is derived from the context, the current horizontal insets, the theme
        // percentage and the fixed value passed as the last argument.
        return UiMetrics.sharedCardWidthPx(context, insetLeft, insetRight, theme.cardWidthPercent, 420);
    }

    private void recalculateLayout() {
        LayoutParams cardLp = (LayoutParams) card.getLayoutParams();
        // Returns without changes if the card has no layout params.
        if (cardLp == null) {
            return;
        }
        cardLp.width = cardWidthPx(getContext());
        card.setLayoutParams(cardLp);
        card.requestLayout();
    }

    private void startTickers() {
        // Handler posts are not deduplicated, so the ticker is removed first; repeated show calls
        // would otherwise run several loops and speed up the dots.
        stopTickers();
        handler.postDelayed(ellipsisTicker, ELLIPSIS_INTERVAL_MS);
    }

    private void stopTickers() {
        handler.removeCallbacks(ellipsisTicker);
    }

    /** 扫光：系统未关闭动画时循环播放，否则隐藏扫光并停止动画。 */
    private void startSheenIfEnabled() {
        // When animations are reported disabled, the band is hidden and its animator cancelled,
        // leaving a static gradient fill.
        if (!AuroraBackgroundView.animationsDisabled(getContext())) {
            sheenDrawable.setSheenVisibility(true);
            // Checked so repeated show calls do not restart the sweep from 0.
            if (!sheenAnimator.isRunning()) {
                sheenAnimator.start();
            }
        } else {
            sheenDrawable.setSheenVisibility(false);
            sheenAnimator.cancel();
        }
    }

    private void updateEllipsis() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ellipsisDots; i++) {
            sb.append('.');
        }
        statusText.setText(statusLabel + sb);
    }

    private int dp(int value) {
        return UiMetrics.dp(getContext(), value);
    }

    boolean isVisibleOverlay() {
        return visible;
    }

    boolean isDismissed() {
        return dismissed;
    }

    /** 轻量级圆环加载动画（浅色底圈 + 两段彩色弧，持续旋转）。*/
    private static final class LoadingOrbView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private float rotation;

        LoadingOrbView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(UiMetrics.dp(context, 3));
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                // 8 degrees every 16 ms is about 83 turns per minute.
                rotation = (rotation + 8f) % 360f;
                invalidate();
                // ~60fps
                postDelayed(this, 16L);
            }
        };

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Starts the spin only when attached while shown. onVisibilityChanged covers later
            // show and hide of this view or any ancestor.
            if (isShown()) {
                removeCallbacks(ticker);
                post(ticker);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(ticker);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            if (isShown()) {
                // post is not deduplicated, so a pending ticker is removed first; otherwise two
                // loops would run and double the spin speed.
                removeCallbacks(ticker);
                post(ticker);
            } else {
                removeCallbacks(ticker);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The oval is inset by half the stroke width so the round-capped arcs are not clipped
            // at the view edges.
            float stroke = paint.getStrokeWidth() / 2f;
            oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
            canvas.save();
            // All three arcs rotate together about the view center by the angle the ticker
            // advances.
            canvas.rotate(rotation, getWidth() / 2f, getHeight() / 2f);
            // 线圈底弧（浅色）
            paint.setColor(0xFFE9F1FF);
            canvas.drawArc(oval, 0f, 360f, false, paint);
            // 彩色弧（品牌蓝）
            paint.setColor(0xFF4285F4);
            canvas.drawArc(oval, -90f, 105f, false, paint);
            // 浅蓝高光弧
            paint.setColor(0xFF77B5FB);
            canvas.drawArc(oval, 15f, 55f, false, paint);
            canvas.restore();
        }
    }

    /** 品牌渐变进度条：浅色轨道与描边，渐变填充上叠加半透明白色扫光带。 */
    private static final class SheenProgressDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private float cornerRadiusPx = 5f;
        private float progress;
        private float sheenX = 0f; // 0..1 扫过位置
        private boolean sheenVisible = true;

        private static final int TRACK_COLOR = 0xFFEDF1F6;
        private static final int FILL_START = 0xFF2278DE;
        private static final int FILL_END = 0xFF5AA8F2;
        private static final int TRACK_STROKE = 0xFFD6DEEA;

        void setCornerRadius(float r) {
            cornerRadiusPx = r;
            invalidateSelf();
        }

        void setProgress(float p) {
            // Clamped to 0..1; for example 1.2 draws as a full bar and -0.1 as empty.
            progress = Math.max(0f, Math.min(1f, p));
            invalidateSelf();
        }

        void setSheenPosition(float x) {
            // Clamped to 0..1 because draw multiplies it by the filled width.
            sheenX = Math.max(0f, Math.min(1f, x));
            invalidateSelf();
        }

        void setSheenVisibility(boolean visible) {
            sheenVisible = visible;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float w = bounds.width();
            float h = bounds.height();
            // Skips drawing before the drawable has real bounds, which also avoids zero-width
            // gradients.
            if (w <= 0 || h <= 0) return;
            // 轨道底 + 浅色描边
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(TRACK_COLOR);
            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(TRACK_STROKE);
            // The 1 px stroke is centered on a rect inset by half a pixel, so it lies fully inside
            // the bounds.
            rect.set(0.5f, 0.5f, w - 0.5f, h - 0.5f);
            canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint);
            // 品牌渐变填充
            float fw = w * progress;
            if (fw > 0) {
                paint.setStyle(Paint.Style.FILL);
                // The gradient spans only the filled width, so both end colors appear at any
                // progress; it is rebuilt each draw because the width changes.
                LinearGradient grad = new LinearGradient(0, 0, fw, 0,
                        FILL_START, FILL_END, Shader.TileMode.CLAMP);
                paint.setShader(grad);
                rect.set(0, 0, fw, h);
                canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint);
                paint.setShader(null);
                // 半透明白色扫光带，限制在已填充区域内
                if (sheenVisible) {
                    canvas.save();
                    // The clip keeps the band inside the filled part even though the rect below
                    // covers the whole track.
                    canvas.clipRect(0, 0, fw, h);
                    // Example: with fw = 90 the half band is 25.2. At sheenX 0.5 the center is 45,
                    // so the band runs from 19.8 to 70.2, brightest at the center and transparent
                    // at both ends.
                    float halfBand = fw * 0.28f;
                    float center = Math.max(0f, Math.min(fw, sheenX * fw));
                    LinearGradient sheen = new LinearGradient(
                            center - halfBand, 0, center + halfBand, 0,
                            new int[]{0, 0xB8FFFFFF, 0},
                            new float[]{0f, 0.5f, 1f},
                            Shader.TileMode.CLAMP);
                    paint.setShader(sheen);
                    rect.set(0, 0, w, h);
                    canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint);
                    paint.setShader(null);
                    canvas.restore();
                }
            }
        }

        @Override
        public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override
        public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override
        public int getIntrinsicHeight() { return Math.round(cornerRadiusPx * 2 + 2); }
    }
}
