/*
 * Listens to public SDK events and turns selected ones into built-in telemetry events with fixed
 * fields. Integration mode, UI flag, billing and cloud state are set through the two context
 * setters, so they should be set before the matching events arrive. A bootstrapStarted flag makes
 * only the first validating stage of each bootstrap record a start. Login failures are reduced to
 * a fixed set of error codes, and some also record a transport error. Parse errors and unknown
 * events are ignored.
 */
package com.privebex.sdk.core;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.telemetry.TelemetryManager;

import org.json.JSONObject;

/**
 * Maps public SDK lifecycle events to fixed-schema built-in telemetry events.
 */
public final class TelemetryEventMapper implements PriveBexSdkListener {
    private final TelemetryManager telemetry;
    /**
     * Context values stay as empty strings until the setters run.
     */
    private String modeName = "";
    private boolean uiEnabled;
    private String billingAvailable = "";
    private String cloudState = "";
    /**
     * Set by the first config_validating stage and cleared by Ready or Blocked, so each bootstrap
     * run records one start.
     */
    private boolean bootstrapStarted;

    public TelemetryEventMapper(TelemetryManager telemetry) { this.telemetry = telemetry; }
    public void setInitContext(String integrationMode, boolean showUi) {
        this.modeName = integrationMode == null ? "" : integrationMode;
        this.uiEnabled = showUi;
    }
    public void setReadyContext(boolean billing, String cloudState) {
        // Stored as the text "true" or "false".
        this.billingAvailable = String.valueOf(billing);
        this.cloudState = cloudState == null ? "" : cloudState;
    }
    @Override public void onEvent(String eventName, String payloadJson) {
        try {
            // A null payload is read as an empty object; invalid JSON or a null event name throws
            // and is swallowed by the outer catch.
            JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
            switch (eventName) {
                case "BootstrapProgress":
                    if (!bootstrapStarted && "config_validating".equals(payload.optString("stage"))) {
                        bootstrapStarted = true;
                        telemetry.trackBuiltIn("sdk_bootstrap_started",
                                Json.object().put("integration_mode", modeName).put("ui_enabled", uiEnabled));
                    }
                    break;
                case "BootstrapReady":
                    bootstrapStarted = false;
                    telemetry.trackBuiltIn("sdk_bootstrap_ready", Json.object()
                            .put("billing_available", billingAvailable).putOpt("cloud_state", cloudState));
                    break;
                case "BootstrapBlocked":
                    bootstrapStarted = false;
                    telemetry.trackBuiltIn("sdk_bootstrap_blocked",
                            Json.object().put("error_code", payload.optString("errorCode", "")));
                    break;
                case "TermsRequired":
                    // A missing flag counts as action required, so the gate is recorded as shown.
                    if (payload.optBoolean("userActionRequired", true)) {
                        telemetry.trackBuiltIn("sdk_terms_gate_shown", Json.object()
                                .put("requires_checkbox", payload.optBoolean("requiresCheckbox", true)));
                    }
                    break;
                case "TermsAccepted":
                    telemetry.trackBuiltIn("sdk_terms_accepted", Json.object()
                            .put("requires_checkbox", payload.optBoolean("requiresCheckbox", true))
                            .put("wait_duration_ms", payload.optLong("waitDurationMs", 0L)));
                    break;
                case "LoginDiagnostic":
                    telemetry.trackBuiltIn("sdk_login_transport", Json.object()
                            .put("operation", payload.optString("operation", ""))
                            .put("duration_ms", payload.optLong("durationMs", 0L))
                            .put("http_status", payload.optInt("httpStatus", 0))
                            .put("error_code", payload.optString("errorCode", "")));
                    break;
                case "LoginStateChanged": {
                    // States other than the six below record nothing.
                    String state = payload.optString("state", "");
                    if ("silent_signing_in".equals(state)) {
                        telemetry.trackBuiltIn("sdk_login_started", Json.object().put("mode", "silent"));
                    } else if ("interactive_signing_in".equals(state)) {
                        telemetry.trackBuiltIn("sdk_login_started", Json.object().put("mode", "interactive"));
                    } else if ("signed_in".equals(state)) {
                        telemetry.trackBuiltIn("sdk_login_result", Json.object().put("result", "success"));
                    } else if ("canceled".equals(state)) {
                        telemetry.trackBuiltIn("sdk_login_result", Json.object().put("result", "canceled"));
                    } else if ("failed".equals(state)) {
                        // The message is reduced to a fixed code: "NO_CREDENTIAL" gives
                        // GOOGLE_CREDENTIAL_UNAVAILABLE, "AUTH_NETWORK" stays as is, and "boom"
                        // gives AUTH_FAILED.
                        String errorCode = stableLoginErrorCode(payload.optString("message", ""));
                        telemetry.trackBuiltIn("sdk_login_result", Json.object()
                                .put("result", "failed").put("error_code", errorCode));
                        // A transport error, with status -1, is recorded only for non-empty
                        // messages other than the three local codes; "AUTH_SERVER" records one and
                        // "CANCELED" does not.
                        if (isServerExchangeFailure(payload.optString("message", "")))
                            telemetry.trackTransportError("auth/google", errorCode, -1);
                    } else if ("interactive_required".equals(state)) {
                        telemetry.trackBuiltIn("sdk_login_interactive_required",
                                Json.object().put("reason", stableLoginErrorCode(payload.optString("message", ""))));
                    }
                    break;
                }
                default: break;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Null or empty gives AUTH_FAILED, a few local codes are renamed, and any other code passes
     * only if it is in the fixed list.
     */
    private static String stableLoginErrorCode(String code) {
        if (code == null || code.isEmpty()) return "AUTH_FAILED";
        switch (code) {
            case "CANCELED":
            case "user_canceled": return "USER_CANCELED";
            case "NO_CREDENTIAL": return "GOOGLE_CREDENTIAL_UNAVAILABLE";
            case "FAILED": return "AUTH_FAILED";
            default: return isStableErrorCode(code) ? code : "AUTH_FAILED";
        }
    }

    private static boolean isStableErrorCode(String code) {
        return "AUTH_FAILED".equals(code) || "AUTH_NETWORK".equals(code)
                || "AUTH_SERVER".equals(code) || "AUTH_TOKEN_EXPIRED".equals(code)
                || "GOOGLE_INTERACTIVE_FAILED".equals(code)
                || "GOOGLE_INTERACTIVE_TIMEOUT".equals(code)
                || "GOOGLE_SILENT_TIMEOUT".equals(code)
                || "GOOGLE_CREDENTIAL_UNAVAILABLE".equals(code)
                || "NETWORK_ERROR".equals(code) || "SERVER_REJECTED".equals(code)
                || "TERMS_NOT_ACCEPTED".equals(code);
    }

    /**
     * True for any non-empty message except NO_CREDENTIAL, CANCELED and FAILED.
     */
    private static boolean isServerExchangeFailure(String message) {
        return !"NO_CREDENTIAL".equals(message) && !"CANCELED".equals(message)
                && !"FAILED".equals(message) && message != null && !message.isEmpty();
    }
}
