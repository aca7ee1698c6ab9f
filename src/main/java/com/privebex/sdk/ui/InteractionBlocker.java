/*
 * Full-screen modal overlay that blocks the UI while work is in progress: a tinted backdrop with a
 * centred white card holding a spinner, a title and a status message. setBlocked either shows it,
 * with a short slide-and-fade entry of the card, or hides it. It also records the message key on
 * screen for currentMessageKey. While visible the overlay consumes touches and takes focus so its
 * key listener can swallow the back key.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class InteractionBlocker extends FrameLayout {
    private final LinearLayout card;
    private final TextView titleText;
    private final TextView messageText;
    private final ModalCardShadowView cardShadow;
    private final Theme theme;
    private String currentMessageKey = "";

    InteractionBlocker(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        setBackgroundColor(theme.dialogBackdrop);
        // Being clickable makes the overlay consume every touch inside its bounds, so views
        // beneath get none.
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setVisibility(GONE);

        // 遮罩可见时拦截返回键。
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the back key only while shown; when hidden the key is
                // passed on.
                return keyCode == KeyEvent.KEYCODE_BACK && getVisibility() == VISIBLE;
            }
        });

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        int horizontal = UiMetrics.dp(context, 30);
        card.setPadding(horizontal, UiMetrics.dp(context, 28), horizontal, UiMetrics.dp(context, 24));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.argb(245, 255, 255, 255));
        cardBg.setCornerRadius(UiMetrics.dp(context, 28));
        cardBg.setStroke(UiMetrics.dp(context, 1), Color.argb(235, 255, 255, 255));
        card.setBackground(cardBg);
        card.setElevation(UiMetrics.dp(context, 24));

        titleText = new TextView(context);
        titleText.setTextColor(Color.rgb(31, 41, 55));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleText.setText(StringsOverride.resolve(context, "chsdk_processing_title"));

        ProgressBar progress = new ProgressBar(context);
        int progressSize = UiMetrics.dp(context, 46);
        progress.setIndeterminate(true);
        // SRC_IN keeps the spinner's shape and replaces its colour with the theme's progress
        // colour.
        progress.getIndeterminateDrawable().setColorFilter(theme.progress, PorterDuff.Mode.SRC_IN);
        card.addView(progress, new LinearLayout.LayoutParams(progressSize, progressSize));

        messageText = new TextView(context);
        messageText.setTextColor(Color.rgb(107, 114, 128));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageText.setGravity(Gravity.CENTER);
        messageText.setText(StringsOverride.resolve(context, "chsdk_processing"));
        LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageLp.setMargins(0, UiMetrics.dp(context, 16), 0, 0);

        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleLp.setMargins(0, 0, 0, UiMetrics.dp(context, 2));
        // The spinner was added first, so the card stacks spinner, title, then message.
        card.addView(titleText, titleLp);
        card.addView(messageText, messageLp);

        // Card width is the theme's percentage of screen width; its height follows the content.
        int cardWidth = UiMetrics.screenWidthPercent(context, theme.cardWidthPercent);
        addView(card, new LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cardShadow = new ModalCardShadowView(context);
        cardShadow.setTarget(card);
        // Index 0 puts the shadow view under the card in drawing order, filling the overlay so it
        // can paint around the card.
        addView(cardShadow, 0, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void setBlocked(boolean blocked, String messageKey) {
        // Cleared when hidden, so currentMessageKey returns an empty string whenever the overlay
        // is not showing.
        currentMessageKey = blocked ? messageKey : "";
        if (blocked) {
            messageText.setText(resolveMessage(messageKey));
            setVisibility(VISIBLE);
            // Start pose for the entry: transparent, 14 dp lower and at 98.5% scale, easing to the
            // resting pose in 260 ms.
            card.setAlpha(0f);
            card.setTranslationY(UiMetrics.dp(getContext(), 14));
            card.setScaleX(0.985f);
            card.setScaleY(0.985f);
            card.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(260)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
            setFocusableInTouchMode(true);
            // Focus is needed for the key listener to receive the back key.
            requestFocus();
        } else {
            // Cancelling can leave the card mid-animation, but the next show resets every start
            // value.
            card.animate().cancel();
            setVisibility(GONE);
            clearFocus();
        }
    }

    private int resolveMessage(String messageKey) {
        if ("redeem_processing".equals(messageKey)) {
            // Returned as a resource id, which setText resolves to the localized string; null or
            // unknown keys fall through to the payment text.
            return R.string.chsdk_redeem_processing;
        }
        // 其余取值一律显示支付处理中文案。
        return R.string.chsdk_payment_processing;
    }

    String currentMessageKey() {
        return currentMessageKey;
    }

    void applyInsets(WindowInsets insets) {
        // Padding on all four sides keeps the centred card clear of the system bars, while the
        // backdrop colour still fills the whole view.
        setPadding(insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
    }
}
