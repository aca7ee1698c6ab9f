/*
 * Keeps the direct-mode session as one JSON string under a single preferences key. Each getter
 * re-reads and re-parses that string, so a missing or unparsable entry simply yields defaults:
 * null jwt, empty strings, or not signed in.
 */
package com.privebex.sdk.direct;

import com.privebex.sdk.auth.SessionInfo;
import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class DirectSessionStore implements SessionStore {
    private static final String KEY_DIRECT_SESSION = "direct_session";
    private static final String FIELD_JWT = "jwt";
    private static final String FIELD_USER_ID = "userId";
    private static final String FIELD_DISPLAY_NAME = "displayName";
    private static final String FIELD_EXPIRES_AT = "expiresAt";
    private static final String FIELD_IS_NEW_USER = "isNewUser";

    private final SdkPreferences prefs;

    public DirectSessionStore(SdkPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public void saveAuthenticated(SessionInfo session) {
        try {
            // Null strings are stored as "", which getDirectJwt then reports as null.
            JSONObject obj = new JSONObject()
                    .put(FIELD_JWT, session.sessionToken == null ? "" : session.sessionToken)
                    .put(FIELD_USER_ID, session.userId == null ? "" : session.userId)
                    .put(FIELD_DISPLAY_NAME, session.displayName == null ? "" : session.displayName)
                    .put(FIELD_EXPIRES_AT, session.expiresAt)
                    .put(FIELD_IS_NEW_USER, session.isNewUser);
            prefs.putString(KEY_DIRECT_SESSION, obj.toString());
        } catch (JSONException e) {
            // If serialisation fails, nothing is written and any previously stored session
            // remains.
            SdkLogger.e("direct session persist failed", e);
        }
    }

    /** Returns the persisted jwt, or null when none is stored. */
    public String getDirectJwt() {
        JSONObject obj = load();
        if (obj == null) return null;
        String jwt = obj.optString(FIELD_JWT, "");
        return jwt.isEmpty() ? null : jwt;
    }

    @Override
    public String getUserId() {
        JSONObject obj = load();
        return obj == null ? "" : obj.optString(FIELD_USER_ID, "");
    }

    @Override
    public String getDisplayName() {
        JSONObject obj = load();
        return obj == null ? "" : obj.optString(FIELD_DISPLAY_NAME, "");
    }

    @Override
    public boolean isSignedIn(long nowEpochSeconds) {
        JSONObject obj = load();
        if (obj == null) return false;
        // getDirectJwt loads and parses the preferences a second time. A session without a jwt
        // counts as signed out even when it has not expired.
        if (getDirectJwt() == null) return false;
        long expiresAt = obj.optLong(FIELD_EXPIRES_AT, 0);
        // An expiresAt of 0 or less means no expiry. Otherwise, with expiresAt = 1,003,600, a time
        // of 1,003,599 is still signed in, while 1,003,600 is not.
        return expiresAt <= 0 || nowEpochSeconds < expiresAt;
    }

    @Override
    public String getTelemetryUserId() {
        return getUserId();
    }

    @Override
    public void clear() {
        prefs.remove(KEY_DIRECT_SESSION);
    }

    private JSONObject load() {
        String raw = prefs.getString(KEY_DIRECT_SESSION, null);
        // An absent or empty entry and a parse failure all give null, which callers treat as no
        // session.
        if (raw == null || raw.isEmpty()) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }
}
