package com.privebex.sdk.ui;

import android.content.Context;

/**
 * 阻断面板的设计尺寸换算：按窗口短边相对设计稿缩放，小窗口为紧凑模式。
 */
final class PanelMetrics {
    /** Short side of the design window, in dp. */
    private static final float DESIGN_SHORT_SIDE_DP = 360f;
    /** Windows whose short side is below this are compact. */
    private static final float COMPACT_BELOW_DP = 360f;
    /** Sizes never shrink below this share of the design size. */
    private static final float MIN_SCALE = 0.8f;

    private final float scale;
    private final boolean compact;

    PanelMetrics(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Width comes from the available window width, height from the screen height.
        float widthDp = UiMetrics.availableWindowWidth(context) / density;
        float heightDp = UiMetrics.screenHeight(context) / density;
        float shortSide = Math.min(widthDp, heightDp);
        // Compact and scaled-down use the same threshold, so a window is compact exactly when its
        // scale is below 1.
        compact = shortSide < COMPACT_BELOW_DP;
        // Examples: a 320dp short side gives 0.889; 250dp gives 0.694, raised to 0.8; 400dp is
        // capped at 1, so sizes never grow.
        scale = Math.max(MIN_SCALE, Math.min(1f, shortSide / DESIGN_SHORT_SIDE_DP));
    }

    /** A design spacing in dp, scaled for the window (still dp). */
    int space(float designDp) {
        return Math.round(designDp * scale);
    }

    /** A design text size in sp, scaled for the window. */
    float text(float designSp) {
        return designSp * scale;
    }

    boolean isCompact() {
        return compact;
    }
}
