/*
 * Immutable purchase payload: parse turns a listener event's JSON into an instance, and two static
 * builders write the JSON for direct and server-proxy purchases. Both builders start from
 * basePayload, so each built payload carries transactionKey, source "purchase", an authority mode,
 * productId and createdAt, and only the fields added after that differ. Getters return the parsed
 * values with no further checks.
 */
package com.privebex.sdk;

import com.privebex.sdk.core.Json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统一的购买成功载荷。
 */
public final class PurchaseResult {
    /**
     * Event name the caller passes to parse; it is not read from the JSON.
     */
    private final String sourceEvent;
    private final String transactionKey;
    private final String source;
    private final String authorityMode;
    private final String productId;
    /**
     * rewardJson, grantId and projectionJson are null when the key was absent from the payload,
     * and may be empty strings when it was present.
     */
    private final String rewardJson;
    private final String grantId;
    private final String projectionJson;
    private final String orderId;
    private final long createdAt;

    private PurchaseResult(String sourceEvent, String transactionKey, String source, String authorityMode,
                           String productId, String rewardJson, String grantId, String projectionJson,
                           String orderId, long createdAt) {
        this.sourceEvent = sourceEvent;
        this.transactionKey = transactionKey;
        this.source = source;
        this.authorityMode = authorityMode;
        this.productId = productId;
        this.rewardJson = rewardJson;
        this.grantId = grantId;
        this.projectionJson = projectionJson;
        this.orderId = orderId;
        this.createdAt = createdAt;
    }

    /**
     * 空 payload、非法 JSON 或缺少 transactionKey 时直接拒绝；其余字段缺失时取默认值。
     */
    public static PurchaseResult parse(String sourceEvent, String payloadJson) {
        if (payloadJson == null || payloadJson.isEmpty()) {
            throw new IllegalArgumentException("payloadJson is empty");
        }
        JSONObject object;
        try {
            object = new JSONObject(payloadJson);
        } catch (JSONException ex) {
            throw new IllegalArgumentException("payloadJson is not a valid JSON object");
        }
        // An absent or empty transactionKey is rejected, so every parsed result has a non-empty
        // key.
        String transactionKey = object.optString("transactionKey", "");
        if (transactionKey.isEmpty()) {
            throw new IllegalArgumentException("transactionKey missing");
        }
        // Defaults are source "purchase", an empty authorityMode, productId and orderId, and
        // createdAt 0. A projection object is stored serialized, and any other projection value as
        // its string. For example {"transactionKey":"t1","projection":{"a":1}} gives
        // projectionJson {"a":1}, with rewardJson and grantId null.
        return new PurchaseResult(
                sourceEvent,
                transactionKey,
                object.optString("source", "purchase"),
                object.optString("authorityMode", ""),
                object.optString("productId", ""),
                object.has("rewardJson") ? object.optString("rewardJson", "") : null,
                object.has("grantId") ? object.optString("grantId", "") : null,
                object.has("projection") ? (object.optJSONObject("projection") != null
                        ? object.optJSONObject("projection").toString()
                        : object.optString("projection", "")) : null,
                object.optString("orderId", ""),
                object.optLong("createdAt", 0L));
    }

    public static String buildDirectPayload(String transactionKey, String productId, String rewardJson,
                                            String orderId, long createdAt) {
        // Direct payloads default rewardJson to "{}" and turn an empty orderId into null before
        // putOpt.
        return basePayload(transactionKey, "purchase", "DIRECT_GAMECENTER", productId, createdAt)
                .put("rewardJson", rewardJson == null ? "{}" : rewardJson)
                .putOpt("orderId", orderId == null || orderId.isEmpty() ? null : orderId)
                .toString();
    }

    public static String buildProxyPayload(String transactionKey, String productId, String grantId,
                                           String projectionJson, long createdAt) {
        // grantId defaults to an empty string; projection is added only when non-empty and goes
        // through Json.parse before being stored.
        Json.Obj obj = basePayload(transactionKey, "purchase", "GAME_SERVER_PROXY", productId, createdAt)
                .put("grantId", grantId == null ? "" : grantId);
        if (projectionJson != null && !projectionJson.isEmpty()) {
            obj.put("projection", Json.parse(projectionJson));
        }
        return obj.toString();
    }

    /**
     * Header shared by both builders; a null productId becomes an empty string, while
     * transactionKey is stored as given.
     */
    private static Json.Obj basePayload(String transactionKey, String source, String authorityMode,
                                        String productId, long createdAt) {
        return Json.object()
                .put("transactionKey", transactionKey)
                .put("source", source)
                .put("authorityMode", authorityMode)
                .put("productId", productId == null ? "" : productId)
                .put("createdAt", createdAt);
    }

    public String getSourceEvent() {
        return sourceEvent;
    }

    public String getTransactionKey() {
        return transactionKey;
    }

    public String getSource() {
        return source;
    }

    public String getAuthorityMode() {
        return authorityMode;
    }

    public String getProductId() {
        return productId;
    }

    public String getRewardJson() {
        return rewardJson;
    }

    public String getGrantId() {
        return grantId;
    }

    public String getProjectionJson() {
        return projectionJson;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
