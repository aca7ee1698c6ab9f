/*
 * Converts dp and sp to pixels and measures the window for laying out SDK UI. On API 30 and above
 * with an Activity context it uses the current window bounds, otherwise it falls back to display
 * metrics. Content and card sizes are built from those widths, minus padding and clamped at zero.
 */
package com.privebex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

final class UiMetrics {
    private UiMetrics() {}

    static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static int sp(Context context, int value) {
        // Uses scaledDensity, so the result follows the user's font-size setting as well as screen
        // density.
        return Math.round(value * context.getResources().getDisplayMetrics().scaledDensity);
    }

    static int screenWidthPercent(Context context, int percent) {
        return availableWindowWidth(context) * percent / 100;
    }

    static int availableWindowWidth(Context context) {
        // Window metrics reflect the actual window, such as split screen. A non-Activity context,
        // an older API or a thrown exception falls back to full display width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context instanceof Activity) {
            try {
                return ((Activity) context).getWindowManager()
                    .getCurrentWindowMetrics()
                    .getBounds()
                    .width();
            } catch (Exception ignored) {
            }
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    static int screenHeight(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context instanceof Activity) {
            try {
                return ((Activity) context).getWindowManager()
                    .getCurrentWindowMetrics()
                    .getBounds()
                    .height();
            } catch (Exception ignored) {
            }
        }
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    static int contentWidthPx(Context context, int leadingPadding, int trailingPadding) {
        // Clamped at zero so large paddings on a narrow window never give a negative width.
        return Math.max(0, availableWindowWidth(context)
            - leadingPadding
            - trailingPadding);
    }

    static int contentHeightPx(Context context, int topPadding, int bottomPadding) {
        return Math.max(0, screenHeight(context) - topPadding - bottomPadding);
    }

    static int sharedCardWidthPx(
        Context context,
        int leadingPadding,
        int trailingPadding,
        int narrowPercent,
        int wideWidthMaxDp
    ) {
        int contentWidth = contentWidthPx(context, leadingPadding, trailingPadding);
        // narrowPercent is clamped to 1..100 first, so 0 acts as 1% and 150 acts as 100%.
        int narrowWidth = contentWidth * Math.max(1, Math.min(100, narrowPercent)) / 100;
        float widthDp = contentWidth / context.getResources().getDisplayMetrics().density;
        // Windows at least 600 dp wide cap the card. For content 1200 px at density 2 (600 dp)
        // with 90% and a 480 dp max: narrow is 1080, the cap is 960, and 960 is returned.
        if (widthDp >= 600f) {
            return Math.min(dp(context, wideWidthMaxDp), narrowWidth);
        }
        return narrowWidth;
    }

    static void contentDescription(View view, Context context, String key) {
        String value = StringsOverride.resolve(context, key);
        // An unresolved key leaves any existing content description untouched.
        if (value != null) {
            view.setContentDescription(value);
        }
    }
}
