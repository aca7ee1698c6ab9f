/*
 * Shows a modal overlay that renders one legal document from a JSON bundle inside a centered,
 * scrollable card with a title row and a close button. show parses the bundle's documents array,
 * picks a document by its type, renders it into a single styled TextView and makes the layer
 * visible; hide reverses this and hands focus back to the view given to show. A document is drawn
 * from structured blocks of styled runs when it has them, otherwise from raw text, and content
 * over the theme's character limit is replaced by an error message. Window insets and size changes
 * recompute the card's size so it stays inside the usable area.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class TermsDialogLayer extends FrameLayout {
    private final Theme theme;
    private final LinearLayout card;
    private final TextView titleText;
    private final ImageView closeButton;
    private final TextView bodyText;
    private final ScrollView bodyScroller;
    private final ModalCardShadowView cardShadow;
    /**
     * View that regains focus on hide; replaced on every show call and may be null, in which case
     * hide only clears focus.
     */
    private View focusRestoreTarget;

    /**
     * Last bundle passed to show, stored as an empty string when null so the payload parse always
     * receives a string.
     */
    private String currentBundleJson = "";
    /**
     * The bundle's documents array, or null when the payload has none; findDocumentIndex and
     * renderSelected treat null and empty alike.
     */
    private JSONArray currentDocuments;
    /**
     * Index into currentDocuments of the document on screen; it is 0 whenever no type matches, so
     * the first document is the default.
     */
    private int selectedDocument = 0;

    TermsDialogLayer(Context context, Theme theme) {
        super(context);
        this.theme = theme;

        // The layer starts hidden and is clickable so taps on the backdrop land here rather than
        // on views beneath it.
        setBackgroundColor(theme.dialogBackdrop);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setVisibility(GONE);
        // A tap on the backdrop outside the card dismisses the dialog.
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hide();
            }
        });
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the key release and only while shown; every other event returns
                // false so it goes on to other handlers.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && getVisibility() == VISIBLE) {
                    hide();
                    return true;
                }
                return false;
            }
        });

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        PriveBexSdkUiRoot.setCardBackground(card, theme);
        // The card casts no platform shadow; a separate view that tracks it is added beneath it at
        // the end of the constructor.
        card.setElevation(0f);
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Consume taps on the card so they do not close the dialog.
            }
        });

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(28), dp(26), dp(28), dp(18));

        titleText = new TextView(context);
        titleText.setText(StringsOverride.resolve(context, "chsdk_terms_title"));
        titleText.setTextColor(theme.primaryText);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleText.setLetterSpacing(-0.02f);

        closeButton = createCloseButton(context);

        // Fixed 34dp square for the close button, with a 16dp gap from the title.
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(34), dp(34));
        closeParams.setMargins(dp(16), 0, 0, 0);

        // Zero width with weight 1 lets the title take all the space left beside the close button.
        top.addView(titleText, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f));
        top.addView(closeButton, closeParams);

        bodyText = new TextView(context);
        bodyText.setTextColor(0xFF444746);
        bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        bodyText.setLineSpacing(0, 1.45f);
        bodyText.setPadding(dp(28), dp(22), dp(28), dp(28));
        // LinkMovementMethod is what makes the ClickableSpans from link runs respond to taps; the
        // transparent highlight stops a tapped link from being shaded.
        bodyText.setMovementMethod(LinkMovementMethod.getInstance());
        bodyText.setHighlightColor(Color.TRANSPARENT);

        bodyScroller = new ScrollView(context);
        // With clipToPadding off, the bottom padding leaves space after the last line while text
        // can still scroll through the padded area.
        bodyScroller.setClipToPadding(false);
        bodyScroller.setPadding(0, 0, 0, dp(14));
        bodyScroller.addView(bodyText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        card.addView(top, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        View divider = new View(context);
        divider.setBackgroundColor(0xFFEDF0F4);
        card.addView(divider, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(1))));
        // Zero height with weight 1 makes the scroller fill what is left of the card below the
        // title row and divider, so only the body scrolls.
        card.addView(bodyScroller, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f));

        // At this point the inset fields are still zero because applyInsets has not run;
        // recalculateLayout replaces these sizes once insets or the layer size are known.
        int width = cardWidthPx(context);
        int height = cardHeightPx(context);
        addView(card, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));

        cardShadow = new ModalCardShadowView(context);
        cardShadow.setTarget(card);
        // Index 0 puts the shadow view under the card in drawing order, and it fills the layer so
        // it has room around the card.
        addView(cardShadow, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the round outlined close button; tapping it calls hide, the same as the backdrop and
     * back key, and its content description comes from the string key shown.
     */
    private ImageView createCloseButton(Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xFFFFFFFF);
        background.setStroke(dp(1), 0xFFDADCE0);

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.ic_close);
        imageView.setBackground(background);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setClickable(true);
        imageView.setFocusable(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hide();
            }
        });
        UiMetrics.contentDescription(imageView, context, "chsdk_cd_close_terms");
        return imageView;
    }

    /**
     * With no document type the first document is shown, and with no focus target nothing regains
     * focus on hide.
     */
    void show(String bundleJson) {
        show(bundleJson, null, null);
    }

    void show(String bundleJson, String documentType) {
        show(bundleJson, documentType, null);
    }

    /**
     * Order matters: documents and selection are set before renderSelected reads them, and
     * everything is rendered before the layer becomes visible.
     */
    void show(String bundleJson, String documentType, View restoreFocusTarget) {
        focusRestoreTarget = restoreFocusTarget;
        currentBundleJson = bundleJson == null ? "" : bundleJson;
        JSONObject payload = PriveBexSdkUiRoot.safePayload(currentBundleJson);
        currentDocuments = payload.optJSONArray("documents");
        selectedDocument = findDocumentIndex(documentType);

        renderSelected();
        // A reused layer can still hold the scroll offset of the previous document, so it is reset
        // now and again in a posted runnable after the new text has been laid out.
        bodyScroller.scrollTo(0, 0);
        bodyScroller.post(new Runnable() {
            public void run() {
                bodyScroller.scrollTo(0, 0);
            }
        });
        setVisibility(VISIBLE);
        setFocusableInTouchMode(true);
        requestFocus();
        // The close button is asked for focus last, so it holds focus when the dialog opens.
        closeButton.requestFocus();
        // Lets the parent re-evaluate through updateAuroraVisibility now that this layer is
        // visible.
        notifyRootAuroraChanged();
    }

    /**
     * Only acts when this layer's direct parent is the SDK root container class; when it is
     * detached or has another parent nothing is notified.
     */
    private void notifyRootAuroraChanged() {
        if (getParent() instanceof PriveBexSdkUiRoot) {
            ((PriveBexSdkUiRoot) getParent()).updateAuroraVisibility();
        }
    }

    /**
     * Returns the position of the first document whose type matches ignoring case, or 0 when the
     * type is null or empty, the list is empty or nothing matches. Example: "PRIVACY_POLICY"
     * against types [terms, privacy_policy] returns 1, and "cookies" returns 0.
     */
    private int findDocumentIndex(String documentType) {
        if (currentDocuments == null || currentDocuments.length() == 0 || documentType == null
                || documentType.isEmpty()) {
            return 0;
        }

        for (int i = 0; i < currentDocuments.length(); i++) {
            JSONObject document = currentDocuments.optJSONObject(i);
            // Non-object entries are skipped but still count toward the index, so the result lines
            // up with optJSONObject in renderSelected.
            if (document == null) {
                continue;
            }

            String type = documentType(document);
            if (documentType.equalsIgnoreCase(type)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reads "type" and falls back to "document_type" when "type" is absent or empty; returns ""
     * when both are missing.
     */
    private String documentType(JSONObject document) {
        if (document == null) {
            return "";
        }
        String type = document.optString("type", "");
        if (type.isEmpty()) {
            type = document.optString("document_type", "");
        }
        return type;
    }

    void hide() {
        // Visibility is read before hiding so the parent is notified only on a real
        // visible-to-gone change, not when an already hidden layer is hidden again.
        boolean wasVisible = getVisibility() == VISIBLE;
        setVisibility(GONE);
        clearFocus();
        // The target is not cleared here, so later hides send focus to the same view until show
        // replaces it.
        if (focusRestoreTarget != null) {
            focusRestoreTarget.requestFocus();
        }
        if (wasVisible) {
            notifyRootAuroraChanged();
        }
    }

    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;

    /**
     * Pads the layer by the system window insets so the centered card sits inside the usable area,
     * then resizes the card for the reduced space.
     */
    void applyInsets(WindowInsets insets) {
        insetLeft = insets.getSystemWindowInsetLeft();
        insetTop = insets.getSystemWindowInsetTop();
        insetRight = insets.getSystemWindowInsetRight();
        insetBottom = insets.getSystemWindowInsetBottom();
        setPadding(insetLeft, insetTop, insetRight, insetBottom);
        recalculateLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recalculateLayout();
    }

    /**
     * Called from the constructor, with zero insets, and again from recalculateLayout with the
     * stored insets.
     */
    private int cardWidthPx(Context context) {
        // The width comes from sharedCardWidthPx with a 540 cap argument.
        return UiMetrics.sharedCardWidthPx(context, insetLeft, insetRight,
                theme.cardWidthPercent, 540);
    }

    /**
     * Targets 85% of contentHeightPx, caps it at 680dp, then raises it to at least 240dp, so the
     * floor wins if both apply. Example at 1dp per pixel: 1000 gives 850, cut to 680; 200 gives
     * 170, raised to 240.
     */
    private int cardHeightPx(Context context) {
        int target = (int) (UiMetrics.contentHeightPx(context, insetTop, insetBottom) * 0.85f);
        int max = UiMetrics.dp(context, 680);
        if (target > max) {
            target = max;
        }
        int min = UiMetrics.dp(context, 240);
        return Math.max(min, target);
    }

    /**
     * Reached from both applyInsets and onSizeChanged; returns without change if the card has no
     * layout params.
     */
    private void recalculateLayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
        if (params == null) {
            return;
        }
        params.width = cardWidthPx(getContext());
        params.height = cardHeightPx(getContext());
        card.setLayoutParams(params);
        card.requestLayout();
    }

    /**
     * Picks what the body shows, in order: the empty message when there are no documents or the
     * entry is not an object, then the title, the empty message when there are neither blocks nor
     * raw text, raw text when there are no blocks, the too-long error when the blocks' JSON
     * exceeds the limit, the rendered blocks, or raw text when the blocks rendered to nothing.
     */
    private void renderSelected() {
        // Resets the color first, since an earlier showTooLong may have left the error color on
        // this reused view.
        bodyText.setTextColor(theme.primaryText);
        if (currentDocuments == null || currentDocuments.length() == 0) {
            bodyText.setText(StringsOverride.resolve(getContext(), "chsdk_terms_empty"));
            return;
        }

        JSONObject document = currentDocuments.optJSONObject(selectedDocument);
        if (document == null) {
            bodyText.setText(StringsOverride.resolve(getContext(), "chsdk_terms_empty"));
            return;
        }

        String type = documentType(document);
        titleText.setText(resolveDocumentTitle(document, type));

        JSONArray blocks = document.optJSONArray("blocks");
        String rawText = document.optString("raw_text", "");
        // The snake_case raw_text key takes priority; rawText is read only when the first is
        // missing or empty.
        if (rawText.isEmpty() && document.has("rawText")) {
            rawText = document.optString("rawText", "");
        }

        if ((blocks == null || blocks.length() == 0) && rawText.isEmpty()) {
            bodyText.setText(StringsOverride.resolve(getContext(), "chsdk_terms_empty"));
            return;
        }

        if (blocks == null || blocks.length() == 0) {
            setRawText(rawText);
            return;
        }

        // The limit is measured on the blocks' serialized JSON, not the rendered text, so keys and
        // markup count toward it and oversized input is never rendered at all.
        if (blocks.toString().length() > theme.maxRenderChars) {
            showTooLong();
            return;
        }

        SpannableStringBuilder rendered = renderBlocks(blocks);

        // Blocks can render to nothing, for example when every entry is a non-object or has no
        // text; raw text is then used if present, otherwise the body is set to the empty result.
        if (rendered.length() == 0 && !rawText.isEmpty()) {
            setRawText(rawText);
            return;
        }

        bodyText.setTextColor(theme.primaryText);
        bodyText.setText(rendered);
    }

    /**
     * Raw text gets the same limit as blocks, measured on the text itself.
     */
    private void setRawText(String rawText) {
        if (rawText.length() > theme.maxRenderChars) {
            showTooLong();
            return;
        }
        bodyText.setTextColor(theme.primaryText);
        bodyText.setText(rawText);
    }

    private void showTooLong() {
        bodyText.setTextColor(theme.error);
        bodyText.setText(StringsOverride.resolve(getContext(), "chsdk_terms_too_long"));
    }

    /**
     * An explicit title wins; otherwise privacy_policy in any case gets the privacy string and
     * every other type, including an empty one, gets the terms string, with an English fallback if
     * the lookup returns null.
     */
    private String resolveDocumentTitle(JSONObject document, String type) {
        String title = document.optString("title", "");
        if (!title.isEmpty()) {
            return title;
        }

        if ("privacy_policy".equalsIgnoreCase(type)) {
            String resolved = StringsOverride.resolve(getContext(), "chsdk_privacy_link");
            return resolved != null ? resolved : "Privacy Policy";
        }

        String resolved = StringsOverride.resolve(getContext(), "chsdk_terms_link");
        return resolved != null ? resolved : "Terms of Service";
    }

    /**
     * Builds one styled string from the block array: each block's text is followed by a newline,
     * list items get a label and an indent span, headings and quotes get spans over their own
     * text, and trailing newlines are trimmed at the end.
     */
    private SpannableStringBuilder renderBlocks(JSONArray blocks) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Context context = getContext();

        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block == null) {
                continue;
            }

            // Blocks without a type, and blocks of any type not matched below, render as plain
            // paragraphs.
            String type = block.optString("type", "paragraph");
            int start = builder.length();

            if ("divider".equals(type)) {
                // The separator comes before the rule so that it starts on its own line.
                appendBlockSeparator(builder);
                builder.append("──────────");
            } else if ("list".equals(type)) {
                JSONArray items = block.optJSONArray("items");
                boolean ordered = block.optBoolean("ordered", false);
                // A list with no items renders like a paragraph from its own runs or text.
                if (items == null || items.length() <= 0) {
                    appendRuns(builder, block, start);
                    appendBlockSeparator(builder);
                } else {
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject item = items.optJSONObject(j);
                        if (item == null) {
                            continue;
                        }
                        int itemStart = builder.length();
                        // Ordered labels number by item position, so a skipped non-object leaves a
                        // gap: items [obj, null, obj] are labelled "1." and "3.".
                        String label = ordered ? (j + 1) + ". " : "•  ";
                        builder.append(label);
                        appendRuns(builder, item, itemStart + label.length());
                        // The margin span covers label and text, indenting the first line by 16dp
                        // and wrapped lines by 8dp.
                        builder.setSpan(
                                new LeadingMarginSpan.Standard(
                                        UiMetrics.dp(context, 16),
                                        UiMetrics.dp(context, 8)),
                                itemStart,
                                builder.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Each item ends with its own newline, so the separator below only adds
                        // one when no item was appended.
                        builder.append("\n");
                    }
                    appendBlockSeparator(builder);
                }
            } else {
                appendRuns(builder, block, start);
                if ("heading".equals(type)) {
                    // Level is clamped to 1..3, so 0 becomes 1 and 7 becomes 3; level 1 scales
                    // text by 1.5, level 2 by about 1.17 and level 3 by about 1.08.
                    int level = Math.max(1, Math.min(3, block.optInt("level", 1)));
                    builder.setSpan(
                            new StyleSpan(Typeface.BOLD),
                            start,
                            builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(
                            new ForegroundColorSpan(0xFF111827),
                            start,
                            builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    float scale = level == 1 ? 1.5f : level == 2 ? 1.1666666f : 1.0833334f;
                    builder.setSpan(
                            new RelativeSizeSpan(scale),
                            start,
                            builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if ("quote".equals(type)) {
                    // Quotes are italic and take the theme's secondary text color.
                    builder.setSpan(
                            new StyleSpan(Typeface.ITALIC),
                            start,
                            builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(
                            new ForegroundColorSpan(theme.secondaryText),
                            start,
                            builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                appendBlockSeparator(builder);
            }
        }

        // Trailing newlines from the last separator or list item are removed; a result of only
        // newlines becomes empty, which renderSelected treats as nothing rendered.
        while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
            builder.delete(builder.length() - 1, builder.length());
        }
        return builder;
    }

    /**
     * Adds a newline only when the builder is non-empty and not already at a line end, so
     * back-to-back separators never make blank lines and nothing is added at the very start.
     */
    private static void appendBlockSeparator(SpannableStringBuilder builder) {
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
            builder.append('\n');
        }
    }

    /**
     * When a runs array exists, each run's text is appended with its inline styles and the block's
     * own "text" field is ignored, even if runs is empty.
     */
    private void appendRuns(SpannableStringBuilder builder, JSONObject block, int start) {
        JSONArray runs = block.optJSONArray("runs");
        if (runs != null) {
            for (int i = 0; i < runs.length(); i++) {
                JSONObject run = runs.optJSONObject(i);
                if (run == null) {
                    continue;
                }
                int runStart = builder.length();
                builder.append(trimBlockText(run.optString("text", "")));
                applyInlineRun(builder, runStart, builder.length(), run);
            }
        } else {
            String text = trimBlockText(block.optString("text", ""));
            if (!text.isEmpty()) {
                builder.append(text);
            }
        }
    }

    /**
     * Strips only leading and trailing CR and LF characters; spaces and inner newlines stay.
     * Example: "\n\nHello\nworld\r\n" becomes "Hello\nworld".
     */
    private static String trimBlockText(String value) {
        return value != null ? value.replaceAll("^[\\r\\n]+|[\\r\\n]+$", "") : "";
    }

    /**
     * Flags stack, so a run that is both bold and italic gets two StyleSpans over the same range.
     */
    private void applyInlineRun(SpannableStringBuilder builder, int start, int end, JSONObject run) {
        if (run.optBoolean("bold", false)) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (run.optBoolean("italic", false)) {
            builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (run.optBoolean("underline", false)) {
            builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        String link = run.optString("link", "");
        if (!link.isEmpty()) {
            builder.setSpan(new ClickableSpan() {
                public void onClick(View widget) {
                    openExternally(link);
                }

                // Draws the link in the theme's link color with an underline.
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(theme.link);
                    ds.setUnderlineText(true);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; NEW_TASK is needed when the context is
     * not an activity.
     */
    private void openExternally(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception ignored) {
            // The loaded content should still be usable when no app can handle the link.
        }
    }

    private int dp(int value) {
        return UiMetrics.dp(getContext(), value);
    }
}
