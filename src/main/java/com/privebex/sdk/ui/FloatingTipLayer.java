/*
 * Shows one short message as a dark rounded bubble near the top of the screen, then fades it out
 * after 2200 ms. showTip accepts one exact key after trimming and resolves it to text through
 * resolveMessage. It then restarts a main-thread timer whose callback fades the layer over 240 ms
 * and hides it. clear cancels the pending timer and hides the layer at once. The layer is neither
 * clickable nor focusable.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

/** 悬浮吐司层。临时引导消息在固定时长后自动消失。 */
final class FloatingTipLayer extends FrameLayout {
    private static final long TIP_VISIBLE_MS = 2200L;
    private static final String ALLOWED_TIP_KEY = "chsdk_terms_required_hint";

    private final TextView tipText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Theme theme;

    FloatingTipLayer(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        setClickable(false);
        setFocusable(false);
        bringToFront();
        // Only the child text view draws; the layer has no content of its own.
        setWillNotDraw(true);

        tipText = new TextView(context);
        tipText.setTextColor(Color.WHITE);
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int ph = UiMetrics.dp(context, 18);
        int pv = UiMetrics.dp(context, 10);
        tipText.setPadding(ph, pv, ph, pv);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xD9000000);
        bg.setCornerRadius(UiMetrics.dp(context, 14));
        tipText.setBackground(bg);

        tipText.setGravity(android.view.Gravity.CENTER);
        tipText.setMaxLines(3);

        LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL
        );
        addView(tipText, lp);
        setVisibility(GONE);
    }

    void showTip(String message) {
        if (message == null || message.isEmpty()) return;
        String key = message.trim();
        // Surrounding whitespace is ignored, but every other message is dropped without showing
        // anything.
        if (!ALLOWED_TIP_KEY.equals(key)) return;
        tipText.setText(resolveMessage(message));
        // Stops an in-flight fade-out so the new tip starts fully opaque.
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        bringToFront();
        tipText.setAlpha(1f);

        int maxTipWidth = UiMetrics.screenWidthPercent(getContext(), 80);
        tipText.setMaxWidth(maxTipWidth);
        LayoutParams lp = (LayoutParams) tipText.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.topMargin = UiMetrics.dp(getContext(), 12);
        tipText.setLayoutParams(lp);

        // Drops the pending hide from an earlier tip, so each call restarts the full 2200 ms
        // display time.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animate().alpha(0f).setDuration(240).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(GONE);
                        setAlpha(1f);
                    }
                }).start();
            }
        }, TIP_VISIBLE_MS);
    }

    private String resolveMessage(String message) {
        String key = message.trim();
        try {
            switch (key) {
                case "USER_CANCELED":
                case "user_canceled":
                    return getContext().getString(R.string.chsdk_tip_user_canceled);
                case "terms_required":
                case "terms_required_hint":
                    return getContext().getString(R.string.chsdk_terms_required_hint);
                default:
                    // Looks up the trimmed key by name among the package's string resources. An id
                    // of 0 means no such string, and the untrimmed message is shown as-is. The one
                    // key showTip lets through takes this branch.
                    int id = getResources().getIdentifier(key, "string", getContext().getPackageName());
                    return id != 0 ? getContext().getString(id) : message;
            }
        } catch (Exception ex) {
            return message;
        }
    }

    void applyInsets(WindowInsets insets) {
        // The bottom inset stays 0 because the tip sits at the top; the top inset keeps it below
        // the status bar.
        setPadding(insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                0);
    }

    void clear() {
        handler.removeCallbacksAndMessages(null);
        setVisibility(GONE);
        tipText.setAlpha(1f);
    }
}
