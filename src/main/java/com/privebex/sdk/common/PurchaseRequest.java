/*
 * Immutable purchase parameters passed to the gateway's verify and recover calls; the constructor
 * turns each null into an empty string, and a null contextJson into "{}", so no field is ever
 * null.
 */
package com.privebex.sdk.common;

public final class PurchaseRequest {
    public final String productId;
    public final String purchaseToken;
    public final String orderId;
    public final String orderNo;
    public final String contextJson;

    public PurchaseRequest(String productId, String purchaseToken, String orderId, String orderNo, String contextJson) {
        this.productId = productId == null ? "" : productId;
        this.purchaseToken = purchaseToken == null ? "" : purchaseToken;
        this.orderId = orderId == null ? "" : orderId;
        this.orderNo = orderNo == null ? "" : orderNo;
        this.contextJson = contextJson == null ? "{}" : contextJson;
    }
}
