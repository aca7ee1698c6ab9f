/*
 * Builds the SDK's requests to the game center API and turns each response into an ApiResponse.
 * Endpoint methods assemble a JSON body or a query string and delegate to post or get. Those add
 * the signature headers and, for session endpoints, a bearer token read from the shared sessionJwt
 * field. The legal bundle request skips both and calls the transport directly. A missing or
 * expired token stops a protected request locally with UNAUTHORIZED before any network call, and
 * an expired one is cleared so later calls fail the same way without decoding it again.
 */
package com.privebex.sdk.net;

import android.util.Base64;

import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.SdkLogger;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Game Center 直连 API，经 {@link HttpTransport} 发送请求并以 {@link ApiResponse} 返回结果。
 */
public final class GameCenterClient {

    // GC 路由。
    private static final String EP_AUTH_GOOGLE = "/api/v1/auth/google";
    private static final String EP_LEGAL_BUNDLE = "/api/v1/legal/bundle"; // GET, extra query app_id+locale
    private static final String EP_RECHARGE_CREATE = "/api/v1/recharge/create";
    private static final String EP_RECHARGE_SUBMIT = "/api/v1/recharge/submit";
    private static final String EP_RECHARGE_VERIFY = "/api/v1/recharge/verify";
    private static final String EP_RECHARGE_RECOVER = "/api/v1/recharge/recover";
    private static final String EP_RECHARGE_QUERY = "/api/v1/recharge/query"; // GET
    private static final String EP_REDEEM = "/api/v1/redeem";
    private static final String EP_GAMEDATA_SAVE = "/api/v1/gamedata/save";
    private static final String EP_GAMEDATA_LOAD = "/api/v1/gamedata/load"; // GET

    private final DirectSdkConfig config;
    private final HttpTransport transport;
    /**
     * Volatile so post and get can read it without the lock; updateSessionJwt and
     * clearExpiredSession share the instance lock, so the compare-and-clear cannot overwrite a
     * token being stored at the same moment.
     */
    private volatile String sessionJwt;

    public GameCenterClient(DirectSdkConfig config, HttpTransport transport) {
        this.config = config;
        this.transport = transport;
    }

    public synchronized void updateSessionJwt(String jwt) {
        this.sessionJwt = jwt;
    }

    public void clearSession() {
        this.sessionJwt = null;
    }

    /** Drops the expired token only if no fresh one has been stored since it was read. */
    private synchronized void clearExpiredSession(String expired) {
        if (sessionJwt == expired) sessionJwt = null;
    }

    // ═══════════════════════════════════════════════════════════════
    // 登录（signed，无 session jwt）
    // ═══════════════════════════════════════════════════════════════

    /** signed，无 session jwt。 */
    public ApiResponse loginWithGoogle(String idToken, String nonce, String displayName,
                                       boolean acceptedTerms, String locale) {
        JSONObject body = Json.object()
                .put("id_token", idToken)
                .put("nonce", nonce == null ? "" : nonce)
                .put("display_name", displayName == null ? "" : displayName)
                .put("accepted_terms", acceptedTerms)
                .put("locale", locale);
        // Signed but sent without a bearer token, so it works before any session exists.
        return post(EP_AUTH_GOOGLE, body, true, false);
    }

    // ═══════════════════════════════════════════════════════════════
    // 协议套件（公开 GET，登录前可拉取；不带签名头与会话）
    // ═══════════════════════════════════════════════════════════════

    public ApiResponse loadLegalBundle(String appId, String locale) {
        // Both query values are URL-encoded, with null sent as an empty value; no signature or
        // Authorization header is added to this request.
        String url = config.directBaseUrl + EP_LEGAL_BUNDLE
                + "?app_id=" + urlEncode(appId) + "&locale=" + urlEncode(locale);
        SdkLogger.v("GET " + EP_LEGAL_BUNDLE + " (public)");
        HttpResult http = transport.get(url, new LinkedHashMap<String, String>());
        return ApiResponse.fromHttp(http);
    }

    // ═══════════════════════════════════════════════════════════════
    // 充值与兑换（signed + session jwt）
    // ═══════════════════════════════════════════════════════════════

    public ApiResponse createOrder(String productId, String productKind) {
        JSONObject body = Json.object()
                .put("product_id", productId)
                .put("product_kind", productKind);
        return post(EP_RECHARGE_CREATE, body, true, true);
    }

    public ApiResponse submitPurchase(String orderNo, String productId,
                                      String purchaseToken, String googleOrderId) {
        // A null order number is sent as an empty string, so the field is always present.
        JSONObject body = Json.object()
                .put("order_no", orderNo == null ? "" : orderNo)
                .put("product_id", productId)
                .put("purchase_token", purchaseToken)
                .putOpt("order_id", (googleOrderId == null || googleOrderId.isEmpty()) ? null : googleOrderId);
        return post(EP_RECHARGE_SUBMIT, body, true, true);
    }

    /** 服务端验证 Billing 凭证；不携带 order_no。 */
    public ApiResponse verifyPurchase(String productId, String purchaseToken, String googleOrderId) {
        JSONObject body = Json.object()
                .put("product_id", productId)
                .put("purchase_token", purchaseToken)
                .putOpt("order_id", (googleOrderId == null || googleOrderId.isEmpty()) ? null : googleOrderId);
        return post(EP_RECHARGE_VERIFY, body, true, true);
    }

    /** product_id 总是发送（null 时为空串）；purchase_token / order_id 仅在非空时发送。 */
    public ApiResponse recoverPurchase(String productId, String purchaseToken, String googleOrderId) {
        Json.Obj body = Json.object();
        body.put("product_id", productId == null ? "" : productId);
        // Empty strings count as absent for the token and the order id, so the body may carry
        // product_id alone.
        if (purchaseToken != null && !purchaseToken.isEmpty()) {
            body.put("purchase_token", purchaseToken);
        }
        if (googleOrderId != null && !googleOrderId.isEmpty()) {
            body.put("order_id", googleOrderId);
        }
        return post(EP_RECHARGE_RECOVER, body, true, true);
    }

    public ApiResponse queryOrder(String orderNo) {
        String url = config.directBaseUrl + EP_RECHARGE_QUERY + "?order_no=" + urlEncode(orderNo);
        return get(url, true);
    }

    public ApiResponse redeemCode(String code) {
        JSONObject body = Json.object().put("code", code);
        return post(EP_REDEEM, body, true, true);
    }

    // ═══════════════════════════════════════════════════════════════
    // 游戏数据（signed + session jwt）
    // ═══════════════════════════════════════════════════════════════

    public ApiResponse saveGameData(String key, String value) {
        JSONObject body = Json.object().put("key", key).put("value", value);
        return post(EP_GAMEDATA_SAVE, body, true, true);
    }

    public ApiResponse loadGameData(String key) {
        String url = config.directBaseUrl + EP_GAMEDATA_LOAD + "?key=" + urlEncode(key);
        ApiResponse resp = get(url, true);
        // 404/code 404 → CLOUD_LOAD_UNCERTAIN。
        if (!resp.ok && (resp.httpStatus == 404 || resp.code == 404)) {
            return new ApiResponse(false, 404, resp.code, resp.message, resp.data,
                    false, false, "CLOUD_LOAD_UNCERTAIN");
        }
        return resp;
    }

    // ═══════════════════════════════════════════════════════════════
    // 内部：签名 POST/GET + 透传 session jwt
    // ═══════════════════════════════════════════════════════════════

    /**
     * @param signed 是否注入签名头（X-App-Id / X-Timestamp / X-Sign）。
     * @param authenticated 是否发 Authorization: Bearer（仅对需要会话的端点）。
     */
    private ApiResponse post(String path, JSONObject body, boolean signed, boolean authenticated) {
        String url = config.directBaseUrl + path;
        String bodyText = body.toString();

        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json");
        if (signed) {
            // Each call takes a fresh timestamp, in whole seconds since the epoch.
            RequestSigner.SignedRequest signedReq = RequestSigner.sign(
                    config.directAppId, config.directAppSecret, "POST", path, bodyText,
                    System.currentTimeMillis() / 1000L);
            headers.put("X-App-Id", signedReq.appId);
            headers.put("X-Timestamp", String.valueOf(signedReq.timestampSeconds));
            headers.put("X-Sign", signedReq.signature);
        }
        if (authenticated) {
            String jwt = sessionJwt;
            // Signing happens before this check, so a rejected request still computes a signature
            // but never reaches the transport.
            if (jwt == null || jwt.isEmpty() || isExpired(jwt)) {
                SdkLogger.w("protected endpoint without session jwt: " + path);
                // Only an expired token is cleared; a null or empty value leaves the field
                // untouched.
                if (jwt != null && isExpired(jwt)) clearExpiredSession(jwt);
                return ApiResponse.localFailure("UNAUTHORIZED", "no session jwt");
            }
            headers.put("Authorization", "Bearer " + jwt);
        }

        // Transport failures do not throw; they come back as an HttpResult that fromHttp maps to a
        // retryable NETWORK_ERROR.
        HttpResult http = transport.postJson(url, headers, bodyText);
        return ApiResponse.fromHttp(http);
    }

    /**
     * Unlike post, the session check runs before signing, and every request through here is signed
     * whether or not it is authenticated.
     */
    private ApiResponse get(String url, boolean authenticated) {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        if (authenticated) {
            String jwt = sessionJwt;
            if (jwt == null || jwt.isEmpty() || isExpired(jwt)) {
                if (jwt != null && isExpired(jwt)) clearExpiredSession(jwt);
                return ApiResponse.localFailure("UNAUTHORIZED", "no session jwt");
            }
            headers.put("Authorization", "Bearer " + jwt);
        }
        // GET 同样签名（body 为空串），签名路径为去掉 base url 后的部分。
        String pathForSign = url.substring(config.directBaseUrl.length());
        RequestSigner.SignedRequest signedReq = RequestSigner.sign(
                config.directAppId, config.directAppSecret, "GET", pathForSign, "",
                System.currentTimeMillis() / 1000L);
        headers.put("X-App-Id", signedReq.appId);
        headers.put("X-Timestamp", String.valueOf(signedReq.timestampSeconds));
        headers.put("X-Sign", signedReq.signature);

        HttpResult http = transport.get(url, headers);
        return ApiResponse.fromHttp(http);
    }

    /**
     * Decodes the middle JWT segment as unpadded URL-safe Base64 and reads the exp claim without
     * checking the signature. Example: with exp 1700 the token counts as expired from second 1700
     * on, because the comparison is >=. A token with fewer than two segments, no exp, an exp of
     * zero or less, or a payload that can't be decoded counts as not expired and is sent as is.
     */
    private static boolean isExpired(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) return false;
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            long exp = claims.optLong("exp", 0L);
            return exp > 0 && System.currentTimeMillis() / 1000L >= exp;
        } catch (Exception e) {
            return false;
        }
    }

    private static String urlEncode(String s) {
        try {
            // Null encodes as an empty value; spaces become + and non-ASCII characters are
            // percent-encoded as UTF-8 bytes.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
