/*
 * Purchase submit modes, parsed by exact constant name from paymentBackendMode.
 */
package com.privebex.sdk.config;

/**
 * 充值提交路径：VERIFY_PURCHASE 或 CREATE_THEN_SUBMIT（「创建→提交」两步）。
 */
public enum PaymentBackendMode {
    VERIFY_PURCHASE,
    CREATE_THEN_SUBMIT
}
