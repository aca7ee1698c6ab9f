/*
 * Wraps one private SharedPreferences file that holds SDK state: installation id, session JSON,
 * consent, cloud sync and telemetry flags. Writes use apply(), so they are asynchronous, and
 * flush() makes them finish before a controlled close. The installation id is created once and
 * then reused.
 */
package com.privebex.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class SdkPreferences {
    private static final String FILE = "chsdk_store";
    public static final String KEY_INSTALLATION_ID = "installation_id";
    public static final String KEY_SESSION_JSON = "session_json";
    public static final String KEY_CONSENT_POLICY_SET = "consent_policy_set";
    public static final String KEY_CONSENT_TIME = "consent_time";
    public static final String KEY_CLOUD_DIRTY = "cloud_dirty";
    public static final String KEY_CLOUD_DIRTY_REASON = "cloud_dirty_reason";
    public static final String KEY_LAST_REMOTE_SNAPSHOT = "last_remote_snapshot";
    public static final String KEY_LAST_REDEEM_RESULT = "last_redeem_result";
    public static final String KEY_TELEMETRY_STOPPED = "telemetry_delivery_stopped";
    private final SharedPreferences prefs;
    /**
     * Uses the application context so the store does not keep a shorter-lived context alive.
     */
    public SdkPreferences(Context context) { prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE); }
    public String getString(String key, String fallback) { return prefs.getString(key, fallback); }
    /**
     * apply() updates memory at once and writes to disk later, so a read straight after sees the
     * new value.
     */
    public void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }
    public boolean getBoolean(String key, boolean fallback) { return prefs.getBoolean(key, fallback); }
    public void putBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    public long getLong(String key, long fallback) { return prefs.getLong(key, fallback); }
    public void putLong(String key, long value) { prefs.edit().putLong(key, value).apply(); }
    public void remove(String key) { prefs.edit().remove(key).apply(); }

    /**
     * Synchronized so two threads calling this on one instance do not both create and save
     * different ids.
     */
    public synchronized String getOrCreateInstallationId() {
        String existing = prefs.getString(KEY_INSTALLATION_ID, null);
        // An empty stored id counts as missing and is replaced.
        if (existing != null && !existing.isEmpty()) return existing;
        String value = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_INSTALLATION_ID, value).apply();
        SdkLogger.i("installation id generated");
        return value;
    }

    public void saveSession(String json) { prefs.edit().putString(KEY_SESSION_JSON, json).apply(); }
    public String loadSession() { return prefs.getString(KEY_SESSION_JSON, null); }
    public void clearSession() { prefs.edit().remove(KEY_SESSION_JSON).apply(); }

    /** Forces completion of asynchronous apply() writes before a controlled close. */
    public static void flush(Context context) {
        // A null context makes this a no-op.
        if (context == null) return;
        try {
            // Committing an empty edit waits for earlier queued apply() writes to this file to
            // reach disk.
            context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE)
                    .edit().commit();
        } catch (RuntimeException e) {
            // Only the exception class name is logged, keeping the exception message out of the
            // log.
            SdkLogger.w("preferences flush failed: " + e.getClass().getSimpleName());
        }
    }
}
