/*
 * Serves direct-mode business calls by running each GameCenterClient request through io and
 * turning the ApiResponse into a BusinessResult for the callback, mostly through respond and
 * otherwise with per-call field mapping. The callback is invoked inside the runnable handed to
 * MainThreadExecutor.io, except in refreshSession, which answers at once on the caller's thread.
 * The shared state is the client's session jwt: the constructor restores it from
 * DirectSessionStore before any call, and a successful Google login replaces it. The payment path
 * depends on config.paymentBackendMode.
 */
package com.privebex.sdk.direct;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.common.ConnectivityProbeTargets;
import com.privebex.sdk.common.PurchaseRequest;
import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.config.PaymentBackendMode;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.net.ApiResponse;
import com.privebex.sdk.net.GameCenterClient;
import com.privebex.sdk.net.HttpTransport;

public final class DirectBusinessGateway implements BusinessGateway {

    private final DirectSdkConfig config;
    private final GameCenterClient client;
    private final DirectSessionStore sessionStore;

    public DirectBusinessGateway(DirectSdkConfig config, DirectSessionStore store) {
        this.config = config;
        // The configured timeout is narrowed to int here, so it must fit in an int to reach the
        // transport unchanged.
        this.client = new GameCenterClient(config, new HttpTransport((int) config.timeoutMillis()));
        this.sessionStore = store;
        // Restore a persisted jwt into the client.
        String jwt = store.getDirectJwt();
        // getDirectJwt returns null for both a missing and an empty stored jwt, so in either case
        // the client keeps whatever session it was built with.
        if (jwt != null) {
            client.updateSessionJwt(jwt);
        }
    }

    public GameCenterClient client() {
        return client;
    }

    /** True when the payment backend mode is create-then-submit. */
    @Override
    public boolean supportsCreateThenSubmit() {
        return config.paymentBackendMode == PaymentBackendMode.CREATE_THEN_SUBMIT;
    }

    @Override
    public ConnectivityProbeTargets connectivityProbeTargets() {
        // The probe targets come straight from the direct app id and base URL in the config.
        return new ConnectivityProbeTargets(config.directAppId, config.directBaseUrl);
    }

    @Override
    public void loadLegalDocuments(String locale, Callback callback) {
        io(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.loadLegalBundle(config.directAppId, locale);
                respond(response, callback);
            }
        });
    }

    @Override
    public void loginWithGoogle(String idToken, String nonce, String displayName, boolean consent,
                                Callback callback) {
        io(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.loginWithGoogle(idToken, nonce, displayName, consent, "");
                if (!response.ok) {
                    // Only clear the session on UNAUTHORIZED; other failures keep it.
                    if (response.errorCode.equals("UNAUTHORIZED")) {
                        client.clearSession();
                    }
                    // Login failures keep the HTTP status, as respond does, so callers see the
                    // same shape of failure here as elsewhere.
                    callback.onResult(BusinessResult.failureWithStatus(
                            response.errorCode,
                            response.message,
                            response.retryable(),
                            response.httpStatus));
                    return;
                }
                // The jwt is read from "token", falling back to "jwt", then to an empty string;
                // for example, a body holding only {"jwt":"abc"} yields "abc".
                String jwt = response.data.optString(
                        "token",
                        response.data.optString("jwt", ""));
                // An empty jwt leaves the client's previous session jwt in place, while
                // sessionToken in the result is still reported as "".
                if (!jwt.isEmpty()) {
                    // Use the new jwt for subsequent calls.
                    client.updateSessionJwt(jwt);
                }
                // expires_at is treated as absolute epoch seconds; if it is missing or not
                // positive, a positive expires_in is added to the current epoch seconds. For
                // example, with now = 1,000,000 s and expires_in = 3600, expiresAt becomes
                // 1,003,600. If both are absent it stays 0, which DirectSessionStore.isSignedIn
                // reads as never expiring.
                long expiresAt = response.data.optLong("expires_at", 0);
                if (expiresAt <= 0) {
                    long expiresIn = response.data.optLong("expires_in", 0);
                    if (expiresIn > 0) {
                        expiresAt = System.currentTimeMillis() / 1000L + expiresIn;
                    }
                }

                // Server snake_case fields are renamed to camelCase; sessionState and
                // gameCenterUserId have no direct-mode source and are always empty strings.
                Json.Obj data = Json.object()
                        .put("userId", response.data.optString("user_id", ""))
                        .put("displayName", response.data.optString("display_name", ""))
                        .put("expiresAt", expiresAt)
                        .put("isNewUser", response.data.optBoolean("is_new_user", false))
                        .put("sessionToken", jwt)
                        .put("sessionState", "")
                        .put("gameCenterUserId", "");
                callback.onResult(BusinessResult.success(data));
            }
        });
    }

    /**
     * Unlike the other calls this does not go through io, so the callback runs synchronously on
     * the caller's thread, with retryable set to false.
     */
    @Override
    public void refreshSession(String sessionToken, Callback callback) {
        // Direct mode has no session refresh.
        callback.onResult(BusinessResult.failure(
                "NOT_SUPPORTED",
                "direct mode does not support session refresh",
                false));
    }

    @Override
    public boolean supportsOrderQuery() {
        return true;
    }

    @Override
    public boolean supportsRecoveryPipeline() {
        return true;
    }

    @Override
    public void createOrder(String productId, String productKind, Callback callback) {
        io(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.createOrder(productId, productKind);
                if (response.ok) {
                    // The order number is published under both "orderNo" and "order_no" with the
                    // same value, or "" when the server omitted it.
                    Json.Obj data = Json.object()
                            .put("orderNo", response.data.optString("order_no", ""))
                            .put("order_no", response.data.optString("order_no", ""));
                    callback.onResult(BusinessResult.success(data));
                } else {
                    callback.onResult(BusinessResult.failureWithStatus(
                            response.errorCode,
                            response.message,
                            response.retryable(),
                            response.httpStatus));
                }
            }
        });
    }

    @Override
    public void submitPurchase(String internalOrderNo, String productId,
                               String purchaseToken, String googleOrderId,
                               Callback callback) {
        io(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.submitPurchase(internalOrderNo, productId, purchaseToken, googleOrderId);
                respond(response, callback);
            }
        });
    }

    @Override
    public void verifyPurchase(final PurchaseRequest request, Callback callback) {
        io(new Runnable() {
            @Override
            public void run() {
                final ApiResponse response;
                // In create-then-submit mode verification is routed to submitPurchase, which takes
                // request.orderNo as the internal order number; in other modes verifyPurchase is
                // called without it.
                if (config.paymentBackendMode == PaymentBackendMode.CREATE_THEN_SUBMIT) {
                    response = client.submitPurchase(
                            request.orderNo,
                            request.productId,
                            request.purchaseToken,
                            request.orderId);
                } else {
                    response = client.verifyPurchase(
                            request.productId,
                            request.purchaseToken,
                            request.orderId);
                }
                respond(response, callback);
            }
        });
    }

    @Override
    public void recoverPurchase(final PurchaseRequest request, Callback callback) {
        io(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.recoverPurchase(request.productId, request.purchaseToken, request.orderId);
                respond(response, callback);
            }
        });
    }

    @Override
    public void queryOrder(String orderNo, Callback callback) {
        io(new Runnable() {
            @Override
            public void run() {
                // A successful response's data is passed through unmapped.
                ApiResponse response = client.queryOrder(orderNo);
                if (response.ok) {
                    callback.onResult(BusinessResult.success(response.data));
                    return;
                }
                // Keep the server-side code so callers can decide whether to retry.
                Json.Obj data = Json.object().put("code", response.code);
                // Unlike respond, this failure carries no HTTP status; the server code travels in
                // the data object instead.
                callback.onResult(BusinessResult.failureData(
                        response.errorCode,
                        response.message,
                        response.retryable(),
                        data));
            }
        });
    }

    @Override
    public void redeemCode(final String code, Callback callback) {
        io(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = client.redeemCode(code);
                if (response.ok) {
                    // When the server gives no redeem_id, one is built from the stored user id and
                    // the trimmed code: user "u1" with code " ABC " gives "u1|ABC", and with no
                    // user or no session store it gives "ABC".
                    String rid = response.data.optString("redeem_id", "");
                    if (rid.isEmpty()) {
                        String userId = sessionStore == null ? "" : sessionStore.getUserId();
                        String trimmed = code == null ? "" : code.trim();
                        rid = (userId.isEmpty() ? "" : userId + "|") + trimmed;
                    }
                    // The reward prefers the raw "reward" value of any JSON type and otherwise
                    // uses the "reward_json" string, defaulting to "{}".
                    Json.Obj data = Json.object()
                            .put("reward", response.data.opt("reward") != null
                                    ? response.data.opt("reward")
                                    : response.data.optString("reward_json", "{}"))
                            .put("redeem_id", rid);
                    callback.onResult(BusinessResult.success(data));
                    return;
                }
                // Redeem failures are reported without the HTTP status.
                callback.onResult(BusinessResult.failure(
                        response.errorCode,
                        response.message,
                        response.retryable()));
            }
        });
    }

    /**
     * This is the common mapping: on success response.data is returned unchanged, and on failure
     * the error code, message, retryable flag and HTTP status are kept.
     */
    private static void respond(ApiResponse response, Callback callback) {
        if (response.ok) {
            callback.onResult(BusinessResult.success(response.data));
        } else {
            callback.onResult(BusinessResult.failureWithStatus(
                    response.errorCode,
                    response.message,
                    response.retryable(),
                    response.httpStatus));
        }
    }

    private static void io(final Runnable runnable) {
        MainThreadExecutor.io(runnable);
    }
}
