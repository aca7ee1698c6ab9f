/*
 * Holds the SDK's visual settings as mutable public fields with built-in defaults and builds an
 * instance from an optional JSON asset. load reads the asset at the configured path and overlays
 * each recognized value from the colors, dimensions, images and background sections and the
 * top-level maxRenderChars, keeping the default for anything missing or invalid. Colors go through
 * a hex parser that accepts six or eight digits with or without a leading #. Each load call
 * returns a new instance.
 */
package com.privebex.sdk.ui;

import android.content.Context;

import com.privebex.sdk.core.AssetReader;
import com.privebex.sdk.core.SdkLogger;

import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Theme {
    /**
     * Accepts # followed by exactly 6 (RGB) or 8 (ARGB) hex digits; three-digit short forms and
     * color names are rejected.
     */
    private static final Pattern COLOR_HEX = Pattern.compile("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$");

    /**
     * Volatile so a path set on one thread is seen by a later load on another; it only affects
     * loads that run after it is set.
     */
    private static volatile String assetPath = "config/chgamesdk_theme.json";

    /**
     * Colors are Android ARGB ints, and each color field here is overridden by the same-named key
     * in the "colors" object.
     */
    public int mask = 0xE00C121F;
    public int cardBackground = 0xFFFFFFFF;
    public int primaryText = 0xFF1F1F1F;
    public int secondaryText = 0xFF444746;
    public int primaryButton = 0xFFFFFFFF;
    public int primaryButtonText = 0xFF1F1F1F;
    public int accentButton = 0xFF0B57D0;
    public int accentButtonText = 0xFFFFFFFF;
    public int secondaryButton = 0xFFFFFFFF;
    public int secondaryButtonText = 0xFF1F1F1F;
    public int error = 0xFFEF4444;
    public int link = 0xFF0B57D0;
    public int progress = 0xFF0B57D0;

    /**
     * These are read from "dimensions", except cardWidthPercent, which is forced to 90 whenever
     * that section exists.
     */
    public int cardCornerDp = 28;
    public int cardWidthPercent = 90;
    public int titleSp = 22;
    public int bodySp = 14;
    public int buttonSp = 15;
    public int smallSp = 13;
    /**
     * fluidBackground, blobSaturation, blobBrightness and pointerStrength come from the
     * "background" object.
     */
    public boolean fluidBackground = true;
    public int surfaceBackground = 0xFFFCFDFF;
    public int blobMint = 0xFF9CE8C8;
    public int blobBlue = 0xFF8ED0F8;
    public int blobCoral = 0xFFFF9EAE;
    public int blobPink = 0xFFFFB7C4;
    public int blobCyan = 0xFFB5E6F6;
    public int blobGold = 0xFFFFF6CC;
    public float blobSaturation = 1.25f;
    public float blobBrightness = 1.10f;
    public float pointerStrength = 0.0f;
    public int dialogBackdrop = 0x470F172A;

    /**
     * Character limit the terms dialog applies to both block JSON and raw text.
     */
    public int maxRenderChars = 200_000;

    /**
     * Filled from the "images" object; an images section that lacks a key sets that name to empty.
     */
    public String cardBackgroundAsset = "";
    public String closeIconAsset = "";

    /**
     * Null or empty paths are ignored and the previous path stays.
     */
    public static void setAssetPath(String path) {
        if (path != null && !path.isEmpty()) {
            assetPath = path;
        }
    }

    public static Theme load(Context context) {
        Theme theme = new Theme();
        String text = AssetReader.read(context, assetPath);
        // A missing theme asset keeps the defaults.
        if (text == null || text.isEmpty()) {
            return theme;
        }

        try {
            // If the text is not valid JSON this constructor throws before any field is set, so
            // every default remains.
            JSONObject root = new JSONObject(text);
            JSONObject colors = root.optJSONObject("colors");
            if (colors != null) {
                // A missing key yields "", which parse turns into the current value, so absent
                // keys leave the defaults untouched.
                theme.mask = parse(colors.optString("mask", ""), theme.mask);
                theme.cardBackground = parse(colors.optString("cardBackground", ""), theme.cardBackground);
                theme.primaryText = parse(colors.optString("primaryText", ""), theme.primaryText);
                theme.secondaryText = parse(colors.optString("secondaryText", ""), theme.secondaryText);
                theme.primaryButton = parse(colors.optString("primaryButton", ""), theme.primaryButton);
                theme.primaryButtonText = parse(colors.optString("primaryButtonText", ""), theme.primaryButtonText);
                theme.accentButton = parse(colors.optString("accentButton", ""), theme.accentButton);
                theme.accentButtonText = parse(colors.optString("accentButtonText", ""), theme.accentButtonText);
                theme.secondaryButton = parse(colors.optString("secondaryButton", ""), theme.secondaryButton);
                theme.secondaryButtonText = parse(colors.optString("secondaryButtonText", ""), theme.secondaryButtonText);
                theme.error = parse(colors.optString("error", ""), theme.error);
                theme.link = parse(colors.optString("link", ""), theme.link);
                theme.progress = parse(colors.optString("progress", ""), theme.progress);
                theme.surfaceBackground = parse(
                        colors.optString("surfaceBackground", ""),
                        theme.surfaceBackground);
                theme.blobMint = parse(colors.optString("blobMint", ""), theme.blobMint);
                theme.blobBlue = parse(colors.optString("blobBlue", ""), theme.blobBlue);
                theme.blobCoral = parse(colors.optString("blobCoral", ""), theme.blobCoral);
                theme.blobPink = parse(colors.optString("blobPink", ""), theme.blobPink);
                theme.blobCyan = parse(colors.optString("blobCyan", ""), theme.blobCyan);
                theme.blobGold = parse(colors.optString("blobGold", ""), theme.blobGold);
                theme.dialogBackdrop = parse(colors.optString("dialogBackdrop", ""), theme.dialogBackdrop);
            }

            JSONObject dimensions = root.optJSONObject("dimensions");
            if (dimensions != null) {
                theme.cardCornerDp = dimensions.optInt("cardCornerDp", theme.cardCornerDp);
                int configuredWidthPercent = dimensions.optInt(
                        "cardWidthPercent", theme.cardWidthPercent);
                // Any configured width other than 90 is logged and discarded; the field ends up 90
                // either way.
                if (configuredWidthPercent != 90) {
                    SdkLogger.w("cardWidthPercent is fixed at 90; ignoring configured value "
                            + configuredWidthPercent);
                }
                theme.cardWidthPercent = 90;
                theme.titleSp = dimensions.optInt("titleSp", theme.titleSp);
                theme.bodySp = dimensions.optInt("bodySp", theme.bodySp);
                theme.buttonSp = dimensions.optInt("buttonSp", theme.buttonSp);
                theme.smallSp = dimensions.optInt("smallSp", theme.smallSp);
            }

            JSONObject images = root.optJSONObject("images");
            if (images != null) {
                theme.cardBackgroundAsset = images.optString("cardBackgroundAsset", "");
                theme.closeIconAsset = images.optString("closeIconAsset", "");
            }

            JSONObject background = root.optJSONObject("background");
            if (background != null) {
                theme.fluidBackground =
                        background.optBoolean("enabled", theme.fluidBackground);
                theme.blobSaturation = (float) background.optDouble(
                        "saturation", theme.blobSaturation);
                theme.blobBrightness = (float) background.optDouble(
                        "brightness", theme.blobBrightness);
                // The "pointerStrength" key is used when present and numeric; otherwise
                // "pointer-control" is tried, then the default.
                theme.pointerStrength = (float) background.optDouble(
                        "pointerStrength", background.optDouble(
                                "pointer-control", theme.pointerStrength));
            }

            int configuredMaxRenderChars = root.optInt("maxRenderChars", theme.maxRenderChars);
            // Values under 1000, including zero and negatives, are ignored and the 200,000 default
            // stays.
            if (configuredMaxRenderChars >= 1_000) {
                theme.maxRenderChars = configuredMaxRenderChars;
            }
        } catch (Exception ignored) {
            // A malformed theme keeps whatever was parsed so far.
        }

        return theme;
    }

    /**
     * Returns the ARGB int for a hex color, or the fallback for empty or malformed input. Six
     * digits get full alpha: "0B57D0" becomes "#0B57D0" and then 0xFF0B57D0, while eight digits
     * keep their own alpha, as in "#800B57D0". Parsing as a long lets values above 0x7FFFFFFF
     * parse before they are narrowed to a negative int.
     */
    private static int parse(String value, int fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }

        // The # is optional in the config; it is added before matching so both forms are validated
        // the same way.
        String hex = value.startsWith("#") ? value : "#" + value;
        if (!COLOR_HEX.matcher(hex).matches()) {
            return fallback;
        }

        try {
            long parsed;
            if (hex.length() == 7) {
                parsed = 0xFF000000L | Long.parseLong(hex.substring(1), 16);
            } else {
                parsed = Long.parseLong(hex.substring(1), 16);
            }
            return (int) parsed;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
