/*
 * Draws a small status dot: a solid core circle over a soft radial glow in the same colour.
 * setStatus picks the colour and whether the dot is active, and only the up and down states pulse;
 * any other status shows a static dot in the unknown colour. The pulse is a repeating
 * ValueAnimator whose listener rewrites pulseAlpha and breath and redraws. syncAnimation starts or
 * stops it on every status, attachment or visibility change, so it runs only while the dot is
 * active, attached and visible.
 */
package com.privebex.sdk.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** 联网状态指示圆点：在线或异常时呼吸脉动，未知状态为静止灰点。 */
final class ConnectivityStatusBeacon extends View {
    private static final float CORE_DP = 6f;
    private static final float GLOW_RADIUS_DP = 6.6f;
    /**
     * One full pulse cycle; the glow peaks halfway through, at 1200 ms.
     */
    private static final long PULSE_PERIOD_MS = 2400L;
    /**
     * Glow alpha range; multiplied by 255 this gives a paint alpha of 76 at rest and 221 at the
     * peak.
     */
    private static final float MIN_ALPHA = 0.30f;
    private static final float MAX_ALPHA = 0.87f;
    private static final float MIN_BREATH = 0.85f;
    private static final float MAX_BREATH = 1.20f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes from PanelMetrics, still unscaled; onSizeChanged multiplies them by screen density.
     */
    private final float coreDiameterDp;
    private final float glowRadiusDp;
    private boolean active;
    private int coreColor = AppConnectivityStatus.COLOR_UNKNOWN;
    private float coreRadius;
    private float glowRadius;
    private float pulseAlpha = MIN_ALPHA;
    private float breath = MIN_BREATH;
    private RadialGradient glowGradient;
    private ValueAnimator pulseAnimator;

    ConnectivityStatusBeacon(Context context, PanelMetrics metrics) {
        super(context);
        coreDiameterDp = metrics.space(CORE_DP);
        glowRadiusDp = metrics.space(GLOW_RADIUS_DP);
        paint.setStyle(Paint.Style.FILL);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setStatus(String status) {
        boolean connected = AppConnectivityStatus.isUp(status);
        boolean abnormal = AppConnectivityStatus.isDown(status);
        // Any status that is neither up nor down leaves the dot inactive, which stops the pulse.
        active = connected || abnormal;
        if (connected) {
            coreColor = AppConnectivityStatus.COLOR_UP;
        } else if (abnormal) {
            coreColor = AppConnectivityStatus.COLOR_DOWN;
        } else {
            coreColor = AppConnectivityStatus.COLOR_UNKNOWN;
        }
        // The gradient bakes in coreColor, so it must be rebuilt with the new colour on the next
        // draw.
        glowGradient = null;
        invalidate();
        syncAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float density = getResources().getDisplayMetrics().density;
        // Example: a diameter of 6 at density 2.0 gives a core radius of 6 px. The 1 px floor
        // keeps the dot visible, and the glow is never smaller than the core.
        coreRadius = Math.max(1f, coreDiameterDp * density / 2f);
        glowRadius = Math.max(coreRadius, glowRadiusDp * density);
        glowGradient = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (glowGradient == null) {
            glowGradient = buildGlowGradient(cx, cy);
        }
        // The glow is drawn first and the core on top. Shader and alpha are reset in between so
        // the core is a flat colour at full alpha.
        paint.setShader(glowGradient);
        paint.setAlpha((int) (255f * pulseAlpha));
        canvas.drawCircle(cx, cy, glowRadius * breath, paint);
        paint.setShader(null);
        paint.setAlpha(255);
        paint.setColor(coreColor);
        canvas.drawCircle(cx, cy, coreRadius, paint);
    }

    private RadialGradient buildGlowGradient(float cx, float cy) {
        int color = coreColor;
        float radius = Math.max(1f, glowRadius);
        return new RadialGradient(
                cx,
                cy,
                radius,
                new int[] {
                        color,
                        (0x66 << 24) | (color & 0x00FFFFFF),
                        (0x00 << 24) | (color & 0x00FFFFFF)
                },
                new float[] {0f, 0.45f, 0.72f},
                Shader.TileMode.CLAMP
        );
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        syncAnimation();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        syncAnimation();
    }

    private void syncAnimation() {
        boolean shouldAnimate = active && isAttachedToWindow()
                && getVisibility() == VISIBLE && getWindowVisibility() == VISIBLE;
        if (shouldAnimate) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    private void startAnimation() {
        // Stops a second animator from stacking when several callbacks call this in a row.
        if (pulseAnimator != null && pulseAnimator.isRunning()) return;
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(PULSE_PERIOD_MS);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // Turns the 0 to 1 ramp into 0 to 1 to 0, and smoothstep eases both ends. Example:
                // progress 0.25 gives triangle 0.5, wave 0.5, alpha 0.585 and breath 1.025;
                // progress 0.5 gives wave 1, alpha 0.87 and breath 1.20.
                float triangle = progress < 0.5f ? progress * 2f : (1f - progress) * 2f;
                float wave = triangle * triangle * (3f - 2f * triangle);
                pulseAlpha = MIN_ALPHA + (MAX_ALPHA - MIN_ALPHA) * wave;
                breath = MIN_BREATH + (MAX_BREATH - MIN_BREATH) * wave;
                invalidate();
            }
        });
        pulseAnimator.start();
    }

    private void stopAnimation() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // Resets to the rest values so an inactive or hidden dot redraws dim and small rather than
        // frozen mid-pulse.
        pulseAlpha = MIN_ALPHA;
        breath = MIN_BREATH;
        invalidate();
    }
}
