/*
 * Provides JSON helpers that never throw: building objects, parsing text, adding to arrays and
 * copying. Obj overrides each put so a chain of calls keeps its own type and carries on past a
 * failed put. The static helpers turn failed parses or copies into empty objects rather than
 * exceptions.
 */
package com.privebex.sdk.core;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Focused JSONObject factory for fluent construction. */
public final class Json {
    /**
     * Each override casts the base result back to Obj, which works because the base put returns
     * the receiver. Any exception from the base put is caught, and the method still returns this,
     * so a chained build never breaks.
     */
    public static final class Obj extends JSONObject {
        @Override public Obj put(String name, Object value) {
            try {
                return (Obj) super.put(name, value);
            } catch (Exception e) {
                return this;
            }
        }
        @Override public Obj put(String name, boolean value) {
            try {
                return (Obj) super.put(name, value);
            } catch (Exception e) {
                return this;
            }
        }
        @Override public Obj put(String name, double value) {
            try {
                return (Obj) super.put(name, value);
            } catch (Exception e) {
                return this;
            }
        }
        @Override public Obj put(String name, int value) {
            try {
                return (Obj) super.put(name, value);
            } catch (Exception e) {
                return this;
            }
        }
        @Override public Obj put(String name, long value) {
            try {
                return (Obj) super.put(name, value);
            } catch (Exception e) {
                return this;
            }
        }
        @Override public Obj putOpt(String name, Object value) {
            try {
                return (Obj) super.putOpt(name, value);
            } catch (Exception e) {
                return this;
            }
        }
    }

    private Json() {}
    public static Obj object() { return new Obj(); }
    /**
     * Both null and text that is not a JSON object give an empty JSONObject, because the empty
     * string used for null fails to parse.
     */
    public static JSONObject parse(String value) {
        try {
            return new JSONObject(value == null ? "" : value);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
    public static void arrayPut(JSONArray array, Object value) {
        try {
            // Null is stored as JSONObject.NULL so the array keeps a JSON null in that slot.
            array.put(value == null ? JSONObject.NULL : value);
        } catch (Exception ignored) {
        }
    }
    public static JSONObject copy(JSONObject value) {
        try {
            // Makes a deep copy by writing the object out and reading it back; a null argument
            // fails inside the try and gives an empty object.
            return new JSONObject(value.toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Copies each top-level key of the parsed object into a new Obj so callers get the fluent
     * type; bad or null input gives an empty Obj.
     */
    public static Obj parseObj(String value) {
        Obj output = new Obj();
        try {
            JSONObject source = new JSONObject(value == null ? "" : value);
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) { String key = keys.next(); output.put(key, source.opt(key)); }
        } catch (Exception ignored) {}
        return output;
    }
}
