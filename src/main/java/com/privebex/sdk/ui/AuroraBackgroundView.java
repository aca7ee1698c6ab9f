/*
 * Paints a full-view background of six soft colored ellipses over a surface color and can slowly
 * drift them. Each size change rebuilds the ellipse gradients and renders them once into a
 * half-resolution bitmap. onDraw stretches that bitmap over an enlarged viewport, or draws the
 * gradients directly when no bitmap exists. start posts a 40 ms tick that advances elapsedMs and
 * invalidates, and onDraw turns elapsedMs into a small translate/scale/rotate. stop, pause, hide
 * and detach cancel the tick. Drift only runs when the system animator settings allow it.
 */
package com.privebex.sdk.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

final class AuroraBackgroundView extends View {
    /**
     * One full drift loop in milliseconds; the pose leaves rest, swings out and returns to rest
     * within this period.
     */
    private static final long CYCLE_MS = 24000L;
    private static final long ANIM_FRAME_INTERVAL_MS = 40L;
    /**
     * The cached bitmap is half the viewport size in each axis, a quarter of the pixels, and is
     * scaled back up with bitmap filtering.
     */
    private static final float BAKE_SCALE = 0.5f;
    /**
     * The viewport is 1.4 times the view and starts 0.2 of a dimension before it. For a 1000 px
     * wide view it spans -200 to 1200, so drift never uncovers an edge.
     */
    private static final float VIEWPORT_SCALE = 1.40f;
    private static final float VIEWPORT_OFFSET = -0.20f;

    private final int surfaceColor;
    private final Paint layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix layerMatrix = new Matrix();
    private final Matrix animMatrix = new Matrix();
    private final RectF viewport = new RectF();
    /**
     * Blob colors, indexed mint, blue, coral, pink, cyan, gold; gradients uses the same indices.
     */
    private final int[] colors = new int[6];
    private final RadialGradient[] gradients = new RadialGradient[6];
    private boolean animationsEnabled = true;
    private boolean running;
    private long startMs;
    private long elapsedMs;
    /** Viewport size the gradients / bitmap cache were built for. */
    private int cachedWidth;
    private int cachedHeight;
    /**
     * Null until a bake succeeds, and recycled and cleared on detach or before a rebake.
     */
    private Bitmap baked;
    /**
     * Set when bitmap allocation throws; while it is set, onDraw does not retry baking at the same
     * size and draws the gradients directly.
     */
    private boolean bakeFailed;

    AuroraBackgroundView(Context context, Theme theme) {
        super(context);
        surfaceColor = theme.surfaceBackground;
        colors[0] = theme.blobMint;
        colors[1] = theme.blobBlue;
        colors[2] = theme.blobCoral;
        colors[3] = theme.blobPink;
        colors[4] = theme.blobCyan;
        colors[5] = theme.blobGold;
        animationsEnabled = !animationsDisabled(context);
        setClickable(false);
        setFocusable(false);
        layerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The Throwable catch also covers platforms without areAnimatorsEnabled, letting the global
     * animator duration scale decide; a scale of exactly 0 counts as disabled.
     */
    static boolean animationsDisabled(Context context) {
        try {
            if (!ValueAnimator.areAnimatorsEnabled()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            float scale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            return scale == 0f;
        } catch (Throwable ignored) {
        }
        return false;
    }

    void start() {
        // The setting is read again on every start, so a change made while the view was paused
        // takes effect.
        animationsEnabled = !animationsDisabled(getContext());
        showStatic();
        if (!animationsEnabled) {
            running = false;
            removeCallbacks(tick);
            return;
        }
        // Returning here keeps startMs, so a repeated start does not restart the drift from rest.
        if (running) {
            return;
        }
        running = true;
        startMs = SystemClock.uptimeMillis();
        // elapsedMs is cleared, so a start after pause shows the rest pose rather than the paused
        // one.
        elapsedMs = 0L;
        removeCallbacks(tick);
        postOnAnimationDelayed(tick, ANIM_FRAME_INTERVAL_MS);
    }

    void stop() {
        running = false;
        removeCallbacks(tick);
        invalidate();
    }

    /**
     * The tick is cancelled but elapsedMs is kept, so redraws hold the last drift pose.
     */
    void pause() {
        running = false;
        removeCallbacks(tick);
        invalidate();
    }

    void showStatic() {
        /* Background is always painted by onDraw(static gradients + optional drift).
         * View visibility must stay VISIBLE even when ValueAnimator is disabled. */
        setVisibility(View.VISIBLE);
        invalidate();
    }

    void hide() {
        pause();
        // The blur is cleared before hiding so it is not left applied to a hidden view.
        setRenderEffectCompat(null);
        setVisibility(View.GONE);
    }

    void setBackdropBlur(boolean enabled) {
        if (Build.VERSION.SDK_INT >= 31) {
            // The blur radius is 8 dp on both axes, with CLAMP edges; below API 31 the call does
            // nothing.
            RenderEffect effect = enabled
                ? RenderEffect.createBlurEffect(UiMetrics.dp(getContext(), 8), UiMetrics.dp(getContext(), 8), Shader.TileMode.CLAMP)
                : null;
            setRenderEffectCompat(effect);
        }
    }

    private void setRenderEffectCompat(RenderEffect effect) {
        if (Build.VERSION.SDK_INT >= 31) {
            setRenderEffect(effect);
        }
    }

    void onPointer(float xFraction, float yFraction) {
        // Pointer input is ignored.
    }

    void resetPointer() {
        // Pointer input is ignored.
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        // Freeing the bitmap and clearing bakeFailed means a later draw after reattach bakes
        // again.
        recycleBaked();
        bakeFailed = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        cachedWidth = w;
        cachedHeight = h;
        initGradients(w, h);
        // Gradients must exist before baking, because the bake draws them.
        bakeGradients(w, h);
    }

    private void initGradients(int w, int h) {
        // Gradients are laid out over a 1.4x viewport offset by -0.2 on each axis.
        float vpW = w * VIEWPORT_SCALE;
        float vpH = h * VIEWPORT_SCALE;
        float vpL = w * VIEWPORT_OFFSET;
        float vpT = h * VIEWPORT_OFFSET;

        // Layer 1 — gold, bottom-left.
        gradients[5] = createEllipseGradient(colors[5], 0.26f, 0.78f,
            vpL + vpW * 0.00f, vpT + vpH * 1.00f, vpW * 0.78f, vpH * 0.74f);
        // Layer 2 — cyan, bottom edge.
        gradients[4] = createEllipseGradient(colors[4], 0.22f, 0.78f,
            vpL + vpW * 0.78f, vpT + vpH * 1.00f, vpW * 0.62f, vpH * 0.60f);
        // Layer 3 — coral, top-right corner.
        gradients[2] = createEllipseGradient(colors[2], 0.18f, 0.74f,
            vpL + vpW * 1.00f, vpT + vpH * 0.12f, vpW * 0.50f, vpH * 0.48f);
        // Layer 4 — blue, top-right.
        gradients[1] = createEllipseGradient(colors[1], 0.26f, 0.76f,
            vpL + vpW * 1.00f, vpT + vpH * 0.00f, vpW * 0.78f, vpH * 0.72f);
        // Layer 5 — mint, top-left anchor.
        gradients[0] = createEllipseGradient(colors[0], 0.28f, 0.76f,
            vpL + vpW * 0.00f, vpT + vpH * 0.00f, vpW * 0.84f, vpH * 0.84f);
        // Layer 6 — pink, bottom-right.
        gradients[3] = createEllipseGradient(colors[3], 0.28f, 0.76f,
            vpL + vpW * 1.00f, vpT + vpH * 1.00f, vpW * 0.70f, vpH * 0.72f);
    }

    /** Rasterize once at low resolution — same Java layer stack as onDraw fallback. */
    private void bakeGradients(int w, int h) {
        float vpW = w * VIEWPORT_SCALE;
        float vpH = h * VIEWPORT_SCALE;
        // Example: a 1000 x 2000 view gives a 1400 x 2800 viewport and a 700 x 1400 bitmap; the
        // max keeps tiny views at least 1 px.
        int bw = Math.max(1, Math.round(vpW * BAKE_SCALE));
        int bh = Math.max(1, Math.round(vpH * BAKE_SCALE));
        // The existing bitmap is kept when the rounded bitmap size matches.
        if (baked != null && !baked.isRecycled()
            && baked.getWidth() == bw && baked.getHeight() == bh) {
            return;
        }
        recycleBaked();
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        } catch (Throwable ignored) {
            bakeFailed = true;
            return;
        }
        Canvas bakedCanvas = new Canvas(bitmap);
        // Scale is applied before translate, so the translate of (0.2 w, 0.2 h) is in view units.
        // With w = 1000 the viewport left edge at -200 becomes 0 in the bitmap.
        float scale = bw / vpW;
        bakedCanvas.scale(scale, scale);
        bakedCanvas.translate(w * -VIEWPORT_OFFSET, h * -VIEWPORT_OFFSET);
        drawLayers(bakedCanvas, w, h);
        baked = bitmap;
    }

    private void recycleBaked() {
        if (baked != null) {
            baked.recycle();
            baked = null;
        }
    }

    private void drawLayers(Canvas canvas, int w, int h) {
        float vpX = w * VIEWPORT_OFFSET;
        float vpY = h * VIEWPORT_OFFSET;
        float vpW = w * VIEWPORT_SCALE;
        float vpH = h * VIEWPORT_SCALE;
        float vpR = vpX + vpW;
        float vpB = vpY + vpH;
        // Drawing order sets stacking: gold is drawn first and pink last, so pink sits on top
        // where blobs overlap.
        int[] order = new int[]{5, 4, 2, 1, 0, 3};
        for (int index : order) {
            RadialGradient gradient = gradients[index];
            if (gradient == null) {
                continue;
            }
            layerPaint.setShader(gradient);
            // Each layer fills the whole viewport; the gradient's transparent outside keeps the
            // lower layers visible.
            canvas.drawRect(vpX, vpY, vpR, vpB, layerPaint);
        }
        layerPaint.setShader(null);
    }

    /**
     * Ellipse blob: opaque from center to stopMid, fading to transparent at stopEnd.
     * CLAMP keeps outside transparent (corners never flood with blob color).
     */
    private RadialGradient createEllipseGradient(int color, float stopMid, float stopEnd, float cx, float cy, float radiusX, float radiusY) {
        // Alpha is forced to fully opaque for the center and to zero for the edge while RGB is
        // kept, so the fade goes transparent in the same hue instead of through black.
        int full = 0xFF000000 | color;
        int clear = 0x00FFFFFF & color;
        int[] colorsStops = new int[]{full, full, clear};
        float[] positions = new float[]{0f, stopMid, stopEnd};
        // A unit-radius gradient at the origin becomes an ellipse when the matrix scales x and y
        // by different radii and then moves it to the center.
        RadialGradient gradient = new RadialGradient(0, 0, 1f, colorsStops, positions, Shader.TileMode.CLAMP);
        layerMatrix.reset();
        layerMatrix.postScale(radiusX, radiusY);
        layerMatrix.postTranslate(cx, cy);
        gradient.setLocalMatrix(layerMatrix);
        return gradient;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // onDraw calls onSizeChanged itself to rebuild when the size differs from the cache or no
        // gradients exist yet.
        if (w != cachedWidth || h != cachedHeight || gradients[0] == null) {
            onSizeChanged(w, h, cachedWidth, cachedHeight);
        } else if (baked == null && !bakeFailed) {
            bakeGradients(w, h);
        }
        /* Surface color fills any margin the drifting gradients leave uncovered. */
        canvas.drawColor(surfaceColor);
        // The save and restore keep the drift transform from affecting later drawing on this
        // canvas.
        canvas.save();
        if (animationsEnabled) {
            applyDriftTransform(canvas, w, h);
        }
        if (baked != null && !baked.isRecycled()) {
            float vpX = w * VIEWPORT_OFFSET;
            float vpY = h * VIEWPORT_OFFSET;
            viewport.set(vpX, vpY, vpX + w * VIEWPORT_SCALE, vpY + h * VIEWPORT_SCALE);
            canvas.drawBitmap(baked, null, viewport, bitmapPaint);
        } else {
            drawLayers(canvas, w, h);
        }
        canvas.restore();
    }

    private void applyDriftTransform(Canvas canvas, int w, int h) {
        // The cycle maps to a triangle wave that goes 0 to 1 and back to 0, eased by a cosine. At
        // 6000 ms: t = 0.25, eased 0.5, giving tx = -0.03 w, scale 1.035 and -1 degree. At 12000
        // ms: eased 1, giving tx = +0.01 w, ty = 0, scale 1.015 and +1 degree.
        long phase = elapsedMs % CYCLE_MS;
        float t = phase / (float) CYCLE_MS;
        boolean second = t >= 0.5f;
        float fraction = second ? 1f - t : t;
        float eased = easeInOut(fraction * 2f);
        float tx;
        float ty;
        float scale;
        float rotation;
        if (eased <= 0.5f) {
            float p = eased / 0.5f;
            tx = lerp(0f, -w * 0.03f, p);
            ty = lerp(0f, -h * 0.02f, p);
            scale = lerp(1f, 1.035f, p);
            rotation = lerp(0f, -1f, p);
        } else {
            float p = (eased - 0.5f) / 0.5f;
            tx = lerp(-w * 0.03f, w * 0.01f, p);
            ty = lerp(-h * 0.02f, 0f, p);
            scale = lerp(1.035f, 1.015f, p);
            rotation = lerp(-1f, 1f, p);
        }
        animMatrix.reset();
        float cx = w * 0.5f;
        float cy = h * 0.5f;
        // Order matters: the offset is applied first, then scale and rotation both about the view
        // center.
        animMatrix.postTranslate(tx, ty);
        animMatrix.postScale(scale, scale, cx, cy);
        animMatrix.postRotate(rotation, cx, cy);
        canvas.concat(animMatrix);
    }

    private static float easeInOut(float p) {
        if (p <= 0f) return 0f;
        if (p >= 1f) return 1f;
        // The cosine ease has zero slope at 0 and 1, so the drift slows at both extremes; inputs
        // outside that range are clamped.
        return 0.5f * (1f - (float) Math.cos(Math.PI * p));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The running check drops a tick that was already posted before stop or pause.
            if (!running) return;
            // Elapsed time uses the uptime clock, not a frame count, so a late tick does not slow
            // the drift.
            elapsedMs = SystemClock.uptimeMillis() - startMs;
            invalidate();
            postOnAnimationDelayed(this, ANIM_FRAME_INTERVAL_MS);
        }
    };
}
