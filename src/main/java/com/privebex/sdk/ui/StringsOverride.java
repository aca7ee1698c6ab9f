package com.privebex.sdk.ui;

import android.content.Context;

import com.privebex.sdk.core.AssetReader;
import com.privebex.sdk.core.SdkLogger;

import org.json.JSONObject;

/**
 * 文案覆盖：配置项 ui.stringsOverrideAsset 指向的 JSON 资产（key → 文案）优先于同名字符串资源。
 */
final class StringsOverride {
    /** The loaded override map; null when no asset is configured or it could not be read. */
    private static volatile JSONObject overrides;

    private StringsOverride() {
    }

    /** Replaces the override map with the asset's; an empty path clears it. */
    static void load(Context context, String assetPath) {
        if (assetPath == null || assetPath.isEmpty()) {
            overrides = null;
            return;
        }
        JSONObject parsed = null;
        String text = AssetReader.read(context, assetPath);
        try {
            // Missing or empty text and invalid JSON all leave parsed null.
            if (text != null && !text.isEmpty()) parsed = new JSONObject(text);
        } catch (Exception ignored) {
            parsed = null;
        }
        if (parsed == null) SdkLogger.w("strings override not loaded: " + assetPath);
        // A failed load also clears any earlier map instead of keeping it.
        overrides = parsed;
    }

    /** The override's text, else the string resource of that name, else null. */
    static String resolve(Context context, String key) {
        if (key == null || key.isEmpty()) return null;
        // Read once into a local so a concurrent load cannot swap the map halfway through a
        // lookup.
        JSONObject map = overrides;
        if (map != null) {
            Object value = map.opt(key);
            // Only string values override; any other type falls through to the string resource.
            if (value instanceof String) return (String) value;
        }
        if (context == null) return null;
        try {
            // Looked up by name; an id of 0 means no such resource.
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            return id != 0 ? context.getString(id) : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
