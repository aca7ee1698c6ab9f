/*
 * Builds a full-screen overlay, hidden until shown, that holds a centred card with a title, a
 * subtitle, a pill sign-in button with a spinner over it, an agreement checkbox and two underlined
 * document links. show() reads a JSON payload to decide whether the checkbox appears and whether a
 * tap may accept the terms. onSignInClicked then either shows a tip or calls UiModuleBridge to
 * accept the terms and start interactive login. setBusy locks the button while a login runs, and
 * hide always clears that state. When the parent is a PriveBexSdkUiRoot it supplies the tip layer
 * and the terms dialog, and a sibling ModalCardShadowView at child index 0 draws the card's
 * shadow.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privebex.sdk.core.UiModuleBridge;

import org.json.JSONObject;

/**
 * 登录页：居中卡片，Google 登录按钮；需要勾选时显示协议勾选框，附条款与隐私政策链接。
 * 未勾选点登录只提示；勾选后先接受条款再发起交互登录。忙碌时按钮禁用并显示进度。
 */
final class LoginOverlay extends FrameLayout {
    /** The only tip key FloatingTipLayer shows. */
    private static final String TERMS_HINT_KEY = "chsdk_terms_required_hint";
    /**
     * These are passed as documentType to the terms dialog, so each link opens its own document
     * from the same terms JSON.
     */
    private static final String TERMS_TYPE = "terms_of_service";
    private static final String PRIVACY_TYPE = "privacy_policy";

    /**
     * Kept past construction because cardWidthPx reads the card width percent again whenever
     * applyInsets runs.
     */
    private final Theme theme;
    private final LinearLayout card;
    private final ModalCardShadowView cardShadow;
    private final Button signInButton;
    private final ProgressBar busyProgress;
    private final CheckBox agreeBox;
    private final TextView termsLink;
    private final TextView privacyLink;
    /**
     * Kept so that setBusy(false) can put the resolved label back after the in-progress text
     * replaced it.
     */
    private final String signInLabel;
    /**
     * Set only through setBusy; onSignInClicked ignores taps while it is true.
     */
    private boolean busy;
    /**
     * This and canAccept are written only by show() and stay false until the first show, so a tap
     * before that goes straight to login.
     */
    private boolean checkboxRequired;
    private boolean canAccept;

    LoginOverlay(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        // Transparent so the Aurora background shows; clickable so touches stop here.
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(true);
        setFocusable(true);
        // Starts hidden; only show() makes the overlay visible.
        setVisibility(GONE);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(28), dp(36), dp(28), dp(24));
        PriveBexSdkUiRoot.setCardBackground(card, theme);

        TextView title = new TextView(context);
        title.setText(StringsOverride.resolve(context, "chsdk_login_title"));
        title.setTextColor(theme.primaryText);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.titleSp);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER);
        card.addView(title, matchWrap(0, 0));

        TextView subtitle = new TextView(context);
        subtitle.setText(StringsOverride.resolve(context, "chsdk_login_subtitle"));
        subtitle.setTextColor(theme.secondaryText);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.bodySp);
        subtitle.setGravity(Gravity.CENTER);
        card.addView(subtitle, matchWrap(dp(8), dp(24)));

        signInLabel = StringsOverride.resolve(context, "chsdk_login_button");
        signInButton = new Button(context);
        signInButton.setText(signInLabel);
        signInButton.setTextColor(theme.accentButtonText);
        signInButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.buttonSp);
        signInButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Both minimum heights are cleared so the 48dp height given by the frame's layout params
        // is not raised by the Button style's own minimums.
        signInButton.setAllCaps(false);
        signInButton.setMinHeight(0);
        signInButton.setMinimumHeight(0);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(theme.accentButton);
        pill.setCornerRadius(dp(24));
        // The ripple is a translucent black over the accent pill; with a null mask it is clipped
        // to the pill's rounded shape.
        signInButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000), pill, null));
        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignInClicked();
            }
        });

        busyProgress = new ProgressBar(context);
        busyProgress.setIndeterminate(true);
        // The spinner is tinted with the button's text colour so it stands out against the accent
        // pill it sits on.
        busyProgress.getIndeterminateDrawable().setColorFilter(theme.accentButtonText, PorterDuff.Mode.SRC_IN);
        busyProgress.setVisibility(GONE);

        // The spinner sits over the button's leading edge while busy.
        FrameLayout buttonFrame = new FrameLayout(context);
        buttonFrame.addView(signInButton, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(48)));
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                dp(20), dp(20), Gravity.START | Gravity.CENTER_VERTICAL);
        progressParams.setMargins(dp(18), 0, 0, 0);
        // Raised so it draws above the button, which can carry its own elevation from its default
        // style.
        busyProgress.setElevation(dp(8));
        buttonFrame.addView(busyProgress, progressParams);
        card.addView(buttonFrame, matchWrap(0, 0));

        agreeBox = new CheckBox(context);
        agreeBox.setText(StringsOverride.resolve(context, "chsdk_login_agree"));
        agreeBox.setTextColor(theme.secondaryText);
        agreeBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.smallSp);
        agreeBox.setButtonTintList(ColorStateList.valueOf(theme.accentButton));
        // Always added, but show() hides it unless a checkbox is required.
        card.addView(agreeBox, matchWrap(dp(16), 0));

        LinearLayout links = new LinearLayout(context);
        links.setOrientation(LinearLayout.HORIZONTAL);
        links.setGravity(Gravity.CENTER);
        termsLink = buildLink(context, "chsdk_terms_link", TERMS_TYPE);
        privacyLink = buildLink(context, "chsdk_privacy_link", PRIVACY_TYPE);
        links.addView(termsLink);
        LinearLayout.LayoutParams privacyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        privacyParams.setMargins(dp(16), 0, 0, 0);
        links.addView(privacyLink, privacyParams);
        card.addView(links, matchWrap(dp(4), 0));

        // Insets are not known yet, so the width is first computed with zero insets; applyInsets
        // recomputes it later.
        addView(card, new LayoutParams(cardWidthPx(context, 0, 0), LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cardShadow = new ModalCardShadowView(context);
        // The shadow follows the card's bounds, scale and alpha from here on.
        cardShadow.setTarget(card);
        // Index 0 draws the shadow beneath the card.
        addView(cardShadow, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Makes an underlined, clickable link. Tapping it opens the terms dialog for documentType with
     * PriveBexSdkUi's current terms JSON and the link as the view to refocus. If the overlay's
     * parent is not a PriveBexSdkUiRoot, the tap does nothing.
     */
    private TextView buildLink(Context context, String titleKey, final String documentType) {
        final TextView link = new TextView(context);
        link.setText(StringsOverride.resolve(context, titleKey));
        link.setTextColor(theme.link);
        link.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.smallSp);
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        link.setPadding(dp(4), dp(8), dp(4), dp(8));
        link.setClickable(true);
        link.setFocusable(true);
        link.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus returns to the link when the dialog closes.
                if (getParent() instanceof PriveBexSdkUiRoot) {
                    ((PriveBexSdkUiRoot) getParent()).termsDialogLayer()
                            .show(PriveBexSdkUi.currentTermsJson(), documentType, link);
                }
            }
        });
        return link;
    }

    /**
     * Payloads: {@code interactive_required}, {@code canceled}, and the {@code terms_required}
     * login gate ({@code canAccept}, {@code requiresCheckbox}, {@code policySetId}).
     */
    void show(String payloadJson) {
        // Payload fields are read with opt defaults, so missing keys become false.
        JSONObject payload = PriveBexSdkUiRoot.safePayload(payloadJson);
        canAccept = payload.optBoolean("canAccept", false);
        // Either the SDK-wide flag or the payload can require the box. For example,
        // {"canAccept":true} with the flag off hides the box, and a tap then accepts the terms and
        // signs in.
        checkboxRequired = PriveBexSdkUi.isCheckboxRequired() || payload.optBoolean("requiresCheckbox", false);
        agreeBox.setVisibility(checkboxRequired ? VISIBLE : GONE);
        // The box is pre-ticked when the terms are already recorded as accepted, so the user need
        // not tick it again.
        agreeBox.setChecked(PriveBexSdkUi.currentTermsAccepted());
        setVisibility(VISIBLE);
    }

    void hide() {
        // Clearing busy here means the next show() starts with an enabled button and the normal
        // label.
        setBusy(false);
        setVisibility(GONE);
    }

    void setBusy(boolean value) {
        busy = value;
        signInButton.setEnabled(!value);
        // The in-progress text is resolved on each call, so a changed strings override is picked
        // up.
        signInButton.setText(value ? StringsOverride.resolve(getContext(), "chsdk_login_in_progress") : signInLabel);
        busyProgress.setVisibility(value ? VISIBLE : GONE);
    }

    private void onSignInClicked() {
        if (busy) return;
        // An unticked required box only shows the tip; no acceptance or login is sent.
        if (checkboxRequired && !agreeBox.isChecked()) {
            if (getParent() instanceof PriveBexSdkUiRoot) {
                ((PriveBexSdkUiRoot) getParent()).floatingTipLayer().showTip(TERMS_HINT_KEY);
            }
            return;
        }
        // A ticked box, or a tap on a gate that needs no box, accepts the terms before sign-in.
        if (checkboxRequired || canAccept) {
            // The acceptance is sent and recorded locally before the login call below, so it is
            // issued before sign-in begins. With neither flag set, this is skipped and login
            // starts directly.
            UiModuleBridge.sdkAcceptLegalDocuments();
            PriveBexSdkUi.markTermsAccepted();
        }
        UiModuleBridge.sdkLoginInteractive();
    }

    /**
     * Pads the overlay by the system window insets so the card stays clear of the system bars. The
     * card width is recomputed from the left and right insets only, since its height wraps its
     * content.
     */
    void applyInsets(WindowInsets insets) {
        int left = insets.getSystemWindowInsetLeft();
        int right = insets.getSystemWindowInsetRight();
        setPadding(left, insets.getSystemWindowInsetTop(), right, insets.getSystemWindowInsetBottom());
        LayoutParams params = (LayoutParams) card.getLayoutParams();
        if (params != null) {
            params.width = cardWidthPx(getContext(), left, right);
            card.setLayoutParams(params);
        }
    }

    /**
     * Delegates to UiMetrics with the theme's width percent and the fixed value 420, so both the
     * constructor and applyInsets size the card the same way.
     */
    private int cardWidthPx(Context context, int insetLeft, int insetRight) {
        return UiMetrics.sharedCardWidthPx(context, insetLeft, insetRight, theme.cardWidthPercent, 420);
    }

    /**
     * Full width and wrapped height; only top and bottom margins are set.
     */
    private static LinearLayout.LayoutParams matchWrap(int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, top, 0, bottom);
        return params;
    }

    /**
     * Converts through UiMetrics using this view's context.
     */
    private int dp(int value) {
        return UiMetrics.dp(getContext(), value);
    }
}
