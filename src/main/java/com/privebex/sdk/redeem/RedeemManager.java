/*
 * Runs one redeem-code request from input checks to a single RedeemResult event. redeemCode
 * validates the code, sets busy, emits state changes and calls the gateway. The reply is re-posted
 * through MainThreadExecutor to handleResult, which classifies it as a grant-based success, a
 * reward-based success or a failure. finish then clears busy, emits IDLE and the RedeemResult.
 * Successful results are stored under "last_redeem_result" for getLastSuccessResult. A call made
 * while busy emits REDEEM_BUSY instead of queuing.
 */
package com.privebex.sdk.redeem;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.TransactionKeys;
import com.privebex.sdk.telemetry.TelemetryManager;

import org.json.JSONObject;

/**
 * 优惠码兑换编排。
 *  1. 输入校验（空/长度）→ busy 互斥
 *  2. 请求兑换接口，结果回主线程处理
 *  3. 构造 RedeemResult 回调并通知 RedeemStateChanged
 *  4. 成功结果持久化，可经 getLastSuccessResult 读取
 */
public final class RedeemManager {

    /**
     * Values sent in RedeemStateChanged events.
     */
    public static final String STATE_IDLE = "IDLE";
    public static final String STATE_VALIDATING = "VALIDATING";
    public static final String STATE_REQUESTING = "REQUESTING";
    /**
     * Compared against the untrimmed input, so surrounding whitespace counts toward the limit.
     */
    private static final int MAX_CODE_LENGTH = 128;

    private final CommonSdkConfig config;
    private final EventDispatcher dispatcher;
    private final BusinessGateway gateway;
    private final SdkPreferences prefs;
    private final TelemetryManager telemetry;

    /**
     * Set just before the gateway call and cleared only in finish; validation failures never set
     * it.
     */
    private volatile boolean busy;

    public RedeemManager(CommonSdkConfig config, EventDispatcher dispatcher,
                         BusinessGateway gateway, SdkPreferences prefs,
                         TelemetryManager telemetry) {
        this.config = config;
        this.dispatcher = dispatcher;
        this.gateway = gateway;
        this.prefs = prefs;
        this.telemetry = telemetry;
    }

    public boolean isBusy() {
        return busy;
    }

    public String getLastSuccessResult() {
        return prefs.getString("last_redeem_result", "");
    }

    public void redeemCode(final String code) {
        // Rejecting a busy call changes neither busy nor the emitted state.
        if (busy) {
            dispatcher.emit("RedeemResult", Json.object()
                    .put("ok", false).put("errorCode", "REDEEM_BUSY")
                    .put("message", "redeem in progress"));
            return;
        }
        // Validation failures emit a RedeemResult without any state change.
        if (code == null || code.trim().isEmpty()) {
            failValidation("EMPTY_INPUT", "empty code");
            return;
        }
        if (code.length() > MAX_CODE_LENGTH) {
            failValidation("REDEEM_INVALID_CODE", "code too long");
            return;
        }


        busy = true;
        // The two states are emitted back to back, so listeners see VALIDATING then REQUESTING
        // before the request starts.
        setState(STATE_VALIDATING);
        setState(STATE_REQUESTING);
        // The trimmed code is what the gateway receives.
        final String inputCode = code.trim();
        gateway.redeemCode(inputCode, new BusinessGateway.Callback() {
            @Override public void onResult(final BusinessResult result) {
                MainThreadExecutor.post(new Runnable() { @Override public void run() {
                    handleResult(result);
                }});
            }
        });
    }

    private void failValidation(String errorCode, String message) {
        dispatcher.emit("RedeemResult", Json.object()
                .put("ok", false).put("errorCode", errorCode)
                .put("message", message));
    }

    private void handleResult(BusinessResult result) {
        // The server's error code is passed on; finish turns an empty one into SERVER_REJECTED.
        if (!result.ok) {
            telemetry.trackBuiltIn("sdk_redeem_result", Json.object()
                    .put("result", "failed").put("error_code", result.errorCode));
            telemetry.trackTransportError("redeem", result.errorCode, -1);
            finish(result.errorCode, result.message, null, null);
            return;
        }
        // Checked even when ok is true, and reported as a failure.
        if ("TERMS_NOT_ACCEPTED".equals(result.errorCode)) {
            finish("TERMS_NOT_ACCEPTED", "", null, null);
            return;
        }
        if (result.hasGrant()) {
            // PENDING maps to SERVER_REJECTED. Any other status, including empty, maps to
            // RESPONSE_INVALID, and an empty status gives the message "grant status missing".
            if (!"GRANTED".equals(result.getGrantStatus())) {
                finish("PENDING".equals(result.getGrantStatus()) ? "SERVER_REJECTED" : "RESPONSE_INVALID",
                        "grant status " + (result.getGrantStatus().isEmpty() ? "missing" : result.getGrantStatus()), null, null);
                telemetry.trackBuiltIn("sdk_redeem_result", Json.object()
                        .put("result", "failed").put("error_code",
                "PENDING".equals(result.getGrantStatus()) ? "SERVER_REJECTED" : "RESPONSE_INVALID"));
                return;
            }
            String grantId = result.getGrantId();
            if (grantId.isEmpty()) {
                finish("RESPONSE_INVALID", "grantId missing", null, null);
                telemetry.trackBuiltIn("sdk_redeem_result", Json.object()
                        .put("result", "failed").put("error_code", "RESPONSE_INVALID"));
                return;
            }
            JSONObject projection = result.getProjection();
            // The key is "redeem:" plus the first 24 hex characters of grantId's SHA-256, so the
            // same grant always yields the same key. The fact is both emitted and stored.
            String factJson = Json.object()
                    .put("transactionKey", "redeem:" + TransactionKeys.sha256Hex(grantId).substring(0, 24))
                    .put("source", "redeem")
                    .put("authorityMode", "GAME_SERVER_PROXY")
                    .put("grantId", grantId)
                    .putOpt("projection", projection)
                    .put("errorCode", "")
                    .put("message", "")
                    .put("createdAt", System.currentTimeMillis())
                    .toString();
            finish("", "", factJson, factJson);
        } else {
            // An empty transaction key falls back to the response data's redeem_id.
            String rewardJson = result.getRewardJson();
            String redeemId = result.getTransactionKey();
            if (redeemId.isEmpty()) {
                redeemId = result.data.optString("redeem_id", "");
            }
            if (redeemId.isEmpty()) {
                finish("RESPONSE_INVALID", "redeem_id missing", null, null);
                telemetry.trackBuiltIn("sdk_redeem_result", Json.object()
                        .put("result", "failed").put("error_code", "RESPONSE_INVALID"));
                return;
            }
            String factJson = Json.object()
                    .put("transactionKey", "redeem:" + TransactionKeys.sha256Hex(redeemId).substring(0, 24))
                    .put("source", "redeem")
                    .put("authorityMode", "DIRECT_GAMECENTER")
                    .put("rewardJson", rewardJson == null ? "{}" : rewardJson)
                    .put("errorCode", "")
                    .put("message", "")
                    .put("createdAt", System.currentTimeMillis())
                    .toString();
            // Stores only the reward JSON, not the whole fact. A null reward becomes "{}" in both
            // places.
            finish("", "", factJson, rewardJson == null ? "{}" : rewardJson);
        }
        // Reached only on the two success paths, because every failure branch returns earlier.
        telemetry.trackBuiltIn("sdk_redeem_result", Json.object().put("result", "success"));
    }

    private void finish(String errorCode, String message, String resultJson, String rememberedJson) {
        // busy is cleared and IDLE emitted before the result, so a listener reacting to
        // RedeemResult can start a new redeem.
        busy = false;
        setState(STATE_IDLE);
        // A non-null resultJson marks success; a null one means failure.
        if (resultJson != null) {
            prefs.putString("last_redeem_result", rememberedJson);
            dispatcher.emit("RedeemResult", Json.parseObj(resultJson).put("ok", true));
        } else {
            dispatcher.emit("RedeemResult", Json.object()
                    .put("ok", false).put("errorCode",
                    errorCode == null || errorCode.isEmpty() ? "SERVER_REJECTED" : errorCode)
                    .put("message", message == null ? "" : message));
        }
    }

    private void setState(String state) {
        dispatcher.emit("RedeemStateChanged", Json.object().put("state", state));
    }
}
