/*
 * Turns one HttpResult into a single result that callers branch on through ok, errorCode and
 * retryable. fromHttp tests in order: no response, status 500 or above, any other non-200 status,
 * an unparseable body, a non-zero business code, then success. localFailure covers requests that
 * stopped before reaching the network.
 */
package com.privebex.sdk.net;

import com.privebex.sdk.core.Json;

import org.json.JSONObject;

/**
 * GC 业务响应的语义化结果：把 {@link HttpResult} 的 HTTP 层信号归一成上层可判定的结果。
 *
 * - networkFailure / serverError → 可重试；
 * - 业务 code 非 0           → SERVER_REJECTED；
 * - HTTP 200 且 code == 0    → 成功，{@link #data} 为业务数据。
 */
public final class ApiResponse {

    public final boolean ok;
    public final int httpStatus;     // -1 = 无 HTTP 响应（网络失败或本地失败）
    public final int code;           // GC 业务 code；0=成功
    public final String message;
    public final JSONObject data;
    /** 网络失败（无响应），可重试。 */
    public final boolean networkFailure;
    /** HTTP 5xx：服务端故障，可重试。 */
    public final boolean serverError;
    /** 错误码：NETWORK_ERROR / SERVER_REJECTED / CLOUD_LOAD_UNCERTAIN / UNAUTHORIZED，成功为空串。*/
    public final String errorCode;

    ApiResponse(boolean ok, int httpStatus, int code, String message, JSONObject data,
                boolean networkFailure, boolean serverError, String errorCode) {
        this.ok = ok;
        this.httpStatus = httpStatus;
        this.code = code;
        this.message = message == null ? "" : message;
        // Null data becomes an empty object, so callers can read data without a null check, even
        // on failure.
        this.data = data == null ? Json.object() : data;
        this.networkFailure = networkFailure;
        this.serverError = serverError;
        this.errorCode = errorCode;
    }

    /**
     * 从 HTTP 结果归一成语义化响应（纯函数）。
     * HTTP 200 → 解析 {@code {code, message, data}}；业务 code != 0 → 拒绝。
     */
    public static ApiResponse fromHttp(HttpResult http) {
        if (http.isNetworkFailure()) {
            return new ApiResponse(false, -1, -1, http.networkError, null,
                    true, false, "NETWORK_ERROR");
        }
        if (http.status >= 500) {
            return new ApiResponse(false, http.status, -1, "server error", null,
                    false, true, "NETWORK_ERROR");
        }
        // Every status below 500 other than 200 lands here, other 2xx codes included, and is not
        // retryable.
        if (http.status != 200) {
            // 其余非 200：不可重试的请求错误，给出通用错误码。
            return new ApiResponse(false, http.status, -1, "http " + http.status, null,
                    false, false, "NETWORK_ERROR");
        }
        JSONObject body;
        try {
            // A null body is parsed as an empty string, which fails and takes the unparseable
            // branch.
            body = new JSONObject(http.body == null ? "" : http.body);
        } catch (Exception e) {
            return new ApiResponse(false, 200, -1, "unparseable response", null,
                    false, false, "NETWORK_ERROR");
        }
        // A body without a code field reads as -1, so it is rejected with SERVER_REJECTED while
        // keeping whatever data came with it.
        int code = body.optInt("code", -1);
        String message = body.optString("message", "");
        JSONObject data = body.optJSONObject("data");
        if (code != 0) {
            return new ApiResponse(false, 200, code, message, data,
                    false, false, "SERVER_REJECTED");
        }
        return new ApiResponse(true, 200, 0, message, data, false, false, "");
    }

    public static ApiResponse localFailure(String errorCode, String message) {
        // These results have httpStatus -1 and both failure flags false, so retryable is always
        // false for them.
        return new ApiResponse(false, -1, -1, message, null, false, false, errorCode);
    }

    /** 是否为可重试的失败（网络失败 / 5xx）。*/
    public boolean retryable() {
        return networkFailure || serverError;
    }
}
