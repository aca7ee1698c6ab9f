/*
 * Draws a soft shadow under a target card by filling a near-opaque rounded rectangle whose Paint
 * carries a blurred shadow layer, placed at the card's drawn bounds. While attached, a pre-draw
 * listener compares the card's current bounds with the last drawn rectangle and invalidates on any
 * change, so the shadow follows the card's translation, scale and size. onDraw also scales the
 * fill alpha by the card's alpha and the corner radius by its horizontal scale. Bounds are worked
 * out from both views' left and top, so the view must share the card's parent.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 模态卡片下方的柔和阴影：跟随目标卡片的位置、尺寸、缩放与透明度绘制。
 * 与卡片同父布局、位于卡片之下（index 0），不接收触摸。
 */
final class ModalCardShadowView extends View {
    /**
     * SHADOW_COLOR tints the blurred shadow layer; BASE_COLOR is the fill drawn under the card
     * itself.
     */
    private static final int SHADOW_COLOR = 0x3D1E2A3E;
    private static final int BASE_COLOR = 0xF5FFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Empty whenever nothing was drawn, so the card's next appearance always differs from it and
     * triggers a redraw.
     */
    private final RectF lastDrawn = new RectF();
    private View target;

    /** Redraws when the card moved, resized or faded since the last draw (e.g. its entry animation). */
    private final ViewTreeObserver.OnPreDrawListener follower = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // This only invalidates and never blocks; returning true lets the current frame draw.
            if (target != null && targetBounds(rect) && !rect.equals(lastDrawn)) invalidate();
            return true;
        }
    };

    ModalCardShadowView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setStyle(Paint.Style.FILL);
        // The blur radius is 24dp, and the shadow is offset 8dp downward.
        paint.setShadowLayer(UiMetrics.dp(context, 24), 0, UiMetrics.dp(context, 8), SHADOW_COLOR);
        // Hardware canvases draw shadow layers on shapes only from API 28.
        if (Build.VERSION.SDK_INT < 28) setLayerType(LAYER_TYPE_SOFTWARE, paint);
    }

    void setTarget(View card) {
        target = card;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while attached and removed on detach, so a detached view
        // does not keep redrawing.
        getViewTreeObserver().addOnPreDrawListener(follower);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(follower);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A hidden or not yet laid out card draws nothing and resets lastDrawn.
        if (target == null || target.getVisibility() != VISIBLE || !targetBounds(rect)) {
            lastDrawn.setEmpty();
            return;
        }
        lastDrawn.set(rect);
        paint.setColor(BASE_COLOR);
        // The target's alpha is clamped to 0..1 before scaling the fill's alpha. For example, 0xF5
        // (245) at card alpha 0.5 gives round(122.5), which is 123.
        paint.setAlpha(Math.round(Color.alpha(BASE_COLOR) * Math.max(0f, Math.min(1f, target.getAlpha()))));
        // For example, a 28dp radius on a card at scale 0.9 becomes 25.2dp.
        float radius = cornerRadius() * target.getScaleX();
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    /** The card's drawn bounds in this view's coordinates; false before the card is laid out. */
    private boolean targetBounds(RectF out) {
        int w = target.getWidth();
        int h = target.getHeight();
        if (w <= 0 || h <= 0) return false;
        float sx = target.getScaleX();
        float sy = target.getScaleY();
        // Scaling is about the pivot, so the scaled card moves by pivot * (1 - scale).
        float left = target.getLeft() - getLeft() + target.getTranslationX() + target.getPivotX() * (1f - sx);
        float top = target.getTop() - getTop() + target.getTranslationY() + target.getPivotY() * (1f - sy);
        out.set(left, top, left + w * sx, top + h * sy);
        return true;
    }

    private float cornerRadius() {
        Drawable background = target.getBackground();
        // The card's own GradientDrawable radius is used when it has one; otherwise the fallback
        // is 28dp.
        if (background instanceof GradientDrawable) {
            return ((GradientDrawable) background).getCornerRadius();
        }
        return UiMetrics.dp(getContext(), 28);
    }
}
