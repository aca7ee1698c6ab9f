/*
 * Immutable record of one purchase on its way to completion. It carries product and order ids, the
 * sealed and hashed purchase token, reward and projection JSON, a result state from the STATE_
 * constants, and attempt and timestamp counters. The two query methods read only resultState and
 * purchaseState, and auditSummary serialises four fields.
 */
package com.privebex.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一笔待结单购买的业务上下文。
 */
public final class OrderContext {

    /** 状态机常量。 */
    public static final String STATE_ORDER_CREATED = "ORDER_CREATED";
    public static final String STATE_PURCHASE_OBSERVED = "PURCHASE_OBSERVED";
    public static final String STATE_VERIFIED = "VERIFIED";
    public static final String STATE_HOST_HANDLED = "HOST_HANDLED";
    public static final String STATE_FINALIZATION_PENDING = "FINALIZATION_PENDING";
    /**
     * COMPLETED and EXPIRED are the only states isFinalized treats as final; the expiry constant
     * below works out to 3 × 24 × 3600 × 1000 = 259,200,000 ms.
     */
    public static final String STATE_COMPLETED = "COMPLETED";
    public static final String STATE_EXPIRED = "EXPIRED";

    /** 未完成订单的过期时长（72h）。 */
    public static final long UNFINISHED_EXPIRY_MS = 3L * 24L * 3600L * 1000L;

    public final String transactionKey;
    public final String source;
    public final String productId;
    public final String productKind;
    /** 下单时记下的支付后端档位。 */
    public final String paymentBackendMode;
    public final String orderNo;
    /** 封装后的 Google purchaseToken。 */
    public final String purchaseTokenSealed;
    public final String purchaseTokenHash;
    public final String orderId;
    public final String rewardJson;
    public final String grantId;
    public final String projectionJson;
    public final String resultState;
    public final int purchaseState;
    public final int attemptCount;
    public final long createdAt;
    public final long updatedAt;

    public OrderContext(
            String transactionKey,
            String source,
            String productId,
            String productKind,
            String paymentBackendMode,
            String orderNo,
            String purchaseTokenSealed,
            String purchaseTokenHash,
            String orderId,
            String rewardJson,
            String grantId,
            String projectionJson,
            String resultState,
            int purchaseState,
            int attemptCount,
            long createdAt,
            long updatedAt
    ) {
        this.transactionKey = transactionKey;
        this.source = source;
        this.productId = productId;
        this.productKind = productKind;
        // Only paymentBackendMode is normalised, null becoming ""; every other reference field is
        // stored as given and may be null.
        this.paymentBackendMode = paymentBackendMode == null ? "" : paymentBackendMode;
        this.orderNo = orderNo;
        this.purchaseTokenSealed = purchaseTokenSealed;
        this.purchaseTokenHash = purchaseTokenHash;
        this.orderId = orderId;
        this.rewardJson = rewardJson;
        this.grantId = grantId;
        this.projectionJson = projectionJson;
        this.resultState = resultState;
        this.purchaseState = purchaseState;
        this.attemptCount = attemptCount;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public boolean isFinalized() {
        // The constants are the receivers, so a null resultState gives false rather than throwing.
        return STATE_COMPLETED.equals(resultState) || STATE_EXPIRED.equals(resultState);
    }

    public boolean isPendingPurchase() {
        // True only when purchaseState is exactly 2; any other value gives false.
        return purchaseState == 2;
    }

    /** 日志/审计用的轻量摘要；没有敏感字段。 */
    public String auditSummary() {
        // Only transactionKey, productId, resultState and attemptCount go into the summary; if
        // building it throws JSONException, the literal "{}" is returned instead.
        try {
            return new JSONObject()
                    .put("transactionKey", transactionKey)
                    .put("productId", productId)
                    .put("resultState", resultState)
                    .put("attemptCount", attemptCount)
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
