/*
 * Wraps the outcome of one gateway call as an immutable success or failure with error code,
 * message, retry hint, JSON payload and HTTP status, and reads typed fields from that payload.
 * Most getters try a camelCase key and fall back to its snake_case spelling, returning empty
 * string, zero or false when neither exists.
 */
package com.privebex.sdk.common;

import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.TransactionKeys;

import org.json.JSONObject;

public final class BusinessResult {
    public final boolean ok;
    public final String errorCode;
    public final String message;
    public final boolean retryable;
    public final JSONObject data;
    public final int httpStatus;

    /**
     * Nulls become empty strings and an empty object, so callers can read every field without null
     * checks.
     */
    private BusinessResult(boolean ok, String errorCode, String message, boolean retryable, JSONObject data, int httpStatus) {
        this.ok = ok;
        this.errorCode = errorCode == null ? "" : errorCode;
        this.message = message == null ? "" : message;
        this.retryable = retryable;
        this.data = data == null ? Json.object() : data;
        this.httpStatus = httpStatus;
    }

    public static BusinessResult success(JSONObject data) {
        return new BusinessResult(true, "", "", false, data, 200);
    }

    public static BusinessResult failure(String errorCode, String message, boolean retryable) {
        // Plain failures carry HTTP status 0; only failureWithStatus records a real status, while
        // success always records 200.
        return new BusinessResult(false, errorCode, message, retryable, Json.object(), 0);
    }

    public static BusinessResult failureData(String errorCode, String message, boolean retryable, JSONObject data) {
        return new BusinessResult(false, errorCode, message, retryable, data == null ? Json.object() : data, 0);
    }

    public static BusinessResult failureWithStatus(String errorCode, String message, boolean retryable, int httpStatus) {
        return new BusinessResult(false, errorCode, message, retryable, Json.object(), httpStatus);
    }

    public String getUserId() {
        return data.optString("userId", data.optString("user_id", ""));
    }

    public String getDisplayName() {
        return data.optString("displayName", data.optString("display_name", ""));
    }

    public long getExpiresAt() {
        return data.optLong("expiresAt", data.optLong("expires_at", 0L));
    }

    public boolean isNewUser() {
        return data.optBoolean("isNewUser", data.optBoolean("is_new_user", false));
    }

    public String getSessionToken() {
        return data.optString("sessionToken", "");
    }

    public String getSessionState() {
        return data.optString("sessionState", "");
    }

    public String getGameCenterUserId() {
        return data.optString("gameCenterUserId", "");
    }

    public JSONObject getSessionObject() {
        // Unlike the string getters, optJSONObject returns null when the key is absent or not an
        // object; getProjection behaves the same way.
        return data.optJSONObject("session");
    }

    public String getGrantId() {
        return data.optString("grantId", "");
    }

    public String getGrantStatus() {
        return data.optString("grantStatus", "");
    }

    public String getRewardJson() {
        // Lookup order is the rewardJson string, then the reward object serialised with toString,
        // then the reward_json string.
        if (data.has("rewardJson")) {
            return data.optString("rewardJson", "");
        }
        JSONObject reward = data.optJSONObject("reward");
        return reward == null ? data.optString("reward_json", "") : reward.toString();
    }

    public String getOrderId() {
        // If the camelCase lookup, with its snake_case fallback, comes out empty, order_id is
        // returned; e.g. {"orderId":"","order_id":"X"} gives "X" because the present but empty
        // orderId wins the first lookup.
        return data.optString("orderId", data.optString("order_id", "")).isEmpty()
            ? data.optString("order_id", "")
            : data.optString("orderId", "");
    }

    public String getTransactionKey() {
        return data.optString("transactionKey", data.optString("transaction_key", ""));
    }

    public JSONObject getProjection() {
        return data.optJSONObject("projection");
    }

    public String getOrderNo() {
        return data.optString("orderNo", data.optString("order_no", ""));
    }

    public boolean hasGrant() {
        return !getGrantId().isEmpty();
    }

    public String stableRedeemKey() {
        // The key is "redeem:" plus the first 24 characters of the hex digest, so the same grant
        // id, or the same reward JSON when no grant exists, yields the same key.
        String payload = hasGrant() ? getGrantId() : getRewardJson();
        String hash = TransactionKeys.sha256Hex(payload == null ? "" : payload);
        return "redeem:" + hash.substring(0, 24);
    }
}
