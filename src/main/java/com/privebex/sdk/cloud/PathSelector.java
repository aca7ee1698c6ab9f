package com.privebex.sdk.cloud;

import com.privebex.sdk.core.Json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Minimal path navigation over {@link JSONObject}/{@link JSONArray}, supporting
 * the path shapes merge rules use: {@code level} (nested keys) and
 * {@code rewards[0].id} (array index).
 */
public final class PathSelector {

    private PathSelector() { }

    /** Sentinel for "no value at this path" (distinct from an explicit JSON null). */
    public static final Object MISSING = new Object() {
        @Override public String toString() { return "MISSING"; }
    };

    /** Returns the value at {@code path}, or {@link #MISSING} if any segment is absent. */
    public static Object get(Object root, String path) {
        if (root == null || path == null || path.isEmpty()) {
            return MISSING;
        }
        Object current = root;
        // Tokenizing does not treat "*" specially, so a wildcard path only resolves where a key
        // literally named "*" exists.
        for (Token token : tokenize(path)) {
            if (current == MISSING) {
                return MISSING;
            }
            String key = token.key;
            if (current instanceof JSONObject) {
                JSONObject obj = (JSONObject) current;
                if (!obj.has(key)) {
                    return MISSING;
                }
                current = obj.opt(key);
            } else {
                return MISSING;
            }
            for (int index : token.indexes) {
                if (!(current instanceof JSONArray)) {
                    return MISSING;
                }
                JSONArray array = (JSONArray) current;
                // Negative indexes cannot occur because tokenize only parses digits.
                if (index >= array.length()) {
                    return MISSING;
                }
                current = array.opt(index);
            }
        }
        return current;
    }

    /** Writes {@code value} at {@code path} into {@code root}, creating containers as needed. */
    public static void set(JSONObject root, String path, Object value) {
        if (root == null || path == null || path.isEmpty()) {
            return;
        }
        List<Token> tokens = tokenize(path);
        JSONObject parent = root;
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            boolean last = i == tokens.size() - 1;
            if (token.indexes.isEmpty()) {
                if (last) {
                    putSafe(parent, token.key, value);
                    return;
                }
                Object child = parent.opt(token.key);
                if (!(child instanceof JSONObject)) {
                    child = Json.object();
                    putSafe(parent, token.key, child);
                }
                parent = (JSONObject) child;
            } else {
                JSONArray array = parent.optJSONArray(token.key);
                if (array == null) {
                    array = new JSONArray();
                    putSafe(parent, token.key, array);
                }
                int index = token.indexes.get(0);
                for (int k = 1; ; k++) {
                    // Grow the array with nulls so the index exists.
                    while (array.length() <= index) {
                        putSafeArray(array, array.length(), JSONObject.NULL);
                    }
                    if (k == token.indexes.size()) {
                        break;
                    }
                    // Every index but the last steps into a nested array, created where absent.
                    Object inner = array.opt(index);
                    if (!(inner instanceof JSONArray)) {
                        inner = new JSONArray();
                        putSafeArray(array, index, inner);
                    }
                    array = (JSONArray) inner;
                    index = token.indexes.get(k);
                }
                if (last) {
                    putSafeArray(array, index, value);
                    return;
                }
                Object child = array.opt(index);
                if (!(child instanceof JSONObject)) {
                    child = Json.object();
                    putSafeArray(array, index, child);
                }
                parent = (JSONObject) child;
            }
        }
    }

    /** A leaf is any value that is not a JSON object. */
    public static boolean isLeaf(Object value) {
        return !(value instanceof JSONObject);
    }

    /**
     * Collects the leaf paths of a single document, recursing into objects
     * and arrays. A primitive array / empty object is a leaf; an array with
     * object or array elements recurses per element, emitting {@code path[i]}.
     */
    public static void collectLeaves(Object value, String path, List<String> out) {
        // Leaf paths use the same "key" and "key[i]" syntax that get and set parse, so a collected
        // path can be read back.
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Iterator<String> keys = obj.keys();
            if (!keys.hasNext()) {
                out.add(path); // empty object is itself a terminal value
                return;
            }
            while (keys.hasNext()) {
                String key = keys.next();
                String childPath = path.isEmpty() ? key : path + "." + key;
                collectLeaves(obj.opt(key), childPath, out);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            boolean hasContainer = false;
            for (int i = 0; i < array.length(); i++) {
                Object element = array.opt(i);
                // One container element makes every element recurse, so primitives in a mixed
                // array are emitted as separate path[i] leaves.
                if (element instanceof JSONObject || element instanceof JSONArray) {
                    hasContainer = true;
                    break;
                }
            }
            if (!hasContainer) {
                out.add(path); // primitive array is a leaf
            } else {
                for (int i = 0; i < array.length(); i++) {
                    collectLeaves(array.opt(i), path + "[" + i + "]", out);
                }
            }
        } else {
            out.add(path); // primitive leaf (or explicit JSON null)
        }
    }

    private static final class Token {
        final String key;
        final List<Integer> indexes; // empty = no array index
        Token(String key, List<Integer> indexes) { this.key = key; this.indexes = indexes; }
    }

    private static List<Token> tokenize(String path) {
        List<Token> tokens = new ArrayList<Token>();
        for (String segment : path.split("\\.")) {
            List<Integer> indexes = new ArrayList<Integer>();
            int bracket = segment.indexOf('[');
            if (bracket >= 0) {
                String key = segment.substring(0, bracket);
                // Every [N] is kept in order, so "a[1][2]" addresses element 2 of the array a[1].
                Matcher matcher = Pattern.compile("\\[(\\d+)\\]").matcher(segment);
                while (matcher.find()) {
                    indexes.add(Integer.parseInt(matcher.group(1)));
                }
                tokens.add(new Token(key, indexes));
            } else {
                tokens.add(new Token(segment, indexes));
            }
        }
        return tokens;
    }

    private static void putSafe(JSONObject parent, String key, Object value) {
        try {
            parent.put(key, value == null ? JSONObject.NULL : value);
        } catch (Exception ignored) {
        }
    }

    private static void putSafeArray(JSONArray array, int index, Object value) {
        try {
            array.put(index, value == null ? JSONObject.NULL : value);
        } catch (Exception ignored) {
        }
    }
}
