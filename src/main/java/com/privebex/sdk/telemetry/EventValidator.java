/*
 * Checks telemetry input locally before it is queued. Event names must match a short lowercase
 * pattern, and property strings must parse as a JSON object under 32 KiB of UTF-8.
 * findForbiddenFields walks the parsed tree for keys listed in FORBIDDEN_FIELDS. Null or blank
 * properties count as valid, and normalizeProperties turns them into "{}".
 */
package com.privebex.sdk.telemetry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates telemetry events and rejects obvious sensitive payloads locally so
 * the server never even sees them.
 */
public final class EventValidator {
    /**
     * The limit is counted in UTF-8 bytes, so 32768 bytes passes and 32769 fails; a non-ASCII
     * character counts as two to four bytes.
     */
    private static final int MAX_PROPERTIES_BYTES = 32 * 1024;

    public static final String[] FORBIDDEN_FIELDS = {
            "app_secret", "event_key", "authorization", "token", "id_token",
            "purchase_token", "signature", "password", "email", "phone",
            "address", "latitude", "longitude", "advertising_id", "android_id",
            "full_order_id", "cloud_save"};

    private static final Set<String> FORBIDDEN =
            new HashSet<>(Arrays.asList(FORBIDDEN_FIELDS));

    private EventValidator() {}

    public static boolean isValidEventName(String name) {
        // The first character must be a lowercase letter, followed by up to 63 lowercase letters,
        // digits or underscores, so names run 1 to 64 characters: "app_open" passes, while
        // "App_open" and "1st" fail.
        return name != null && name.matches("^[a-z][a-z0-9_]{0,63}$");
    }

    /** Returns true when properties is a JSON object within the size budget. */
    public static boolean isValidProperties(String propertiesJson) {
        if (propertiesJson == null || propertiesJson.trim().isEmpty()) return true;
        if (propertiesJson.getBytes(StandardCharsets.UTF_8).length > MAX_PROPERTIES_BYTES) {
            return false;
        }
        try {
            // A parse failure returns false, including for a JSON array such as "[1]".
            return new JSONObject(propertiesJson) instanceof JSONObject;
        } catch (Exception e) {
            return false;
        }
    }

    /** Walks the properties object and returns any forbidden field names found. */
    public static List<String> findForbiddenFields(String propertiesJson) {
        ArrayList<String> hits = new ArrayList<>();
        if (propertiesJson == null || propertiesJson.trim().isEmpty()) {
            return hits;
        }
        try {
            findForbidden(new JSONObject(propertiesJson), hits);
        } catch (Exception ignored) {
            // Invalid JSON is reported by isValidProperties.
        }
        return hits;
    }

    private static void findForbidden(Object node, List<String> hits) {
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Keys are lowercased before lookup, so "Email" matches "email" but is recorded as
                // written, while "user_email" does not match. Values are only descended into, not
                // compared.
                if (FORBIDDEN.contains(key.toLowerCase())) {
                    hits.add(key);
                }
                // Recursion reaches keys at any depth, including objects inside arrays:
                // {"a":[{"token":1}]} yields ["token"].
                findForbidden(obj.opt(key), hits);
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                findForbidden(arr.opt(i), hits);
            }
        }
    }

    /** Returns the properties JSON object string, defaulting to "{}". */
    public static String normalizeProperties(String propertiesJson) {
        if (propertiesJson == null || propertiesJson.trim().isEmpty()) {
            return "{}";
        }
        return propertiesJson;
    }
}
