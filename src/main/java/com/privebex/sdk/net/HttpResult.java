/*
 * Carries the raw outcome of one HTTP exchange: either a status code with its body, or a network
 * error name with status -1. The two factories are the only way to build it, so body and
 * networkError are never both set.
 */
package com.privebex.sdk.net;

/** 一次 HTTP 交换的结果。status<0 表示传输层失败。*/
public final class HttpResult {

    public final int status;       // -1 = 网络失败（无 HTTP 响应）
    public final String body;      // 原始响应体（status<0 时为 null）
    public final String networkError; // 网络失败摘要（status<0 时有值）

    public static HttpResult success(int status, String body) {
        return new HttpResult(status, body, null);
    }

    public static HttpResult failure(String networkError) {
        return new HttpResult(-1, null, networkError);
    }

    private HttpResult(int status, String body, String networkError) {
        this.status = status;
        this.body = body;
        this.networkError = networkError;
    }

    public boolean isNetworkFailure() {
        return status < 0;
    }
}
