/*
 * Turns SDK listener events into calls on whatever UI delegate the provider returns at that
 * moment, so the delegate can be swapped or absent between events. Each event's JSON payload is
 * parsed once and read with defaults, and some event types are rewritten into new JSON payloads
 * before reaching the delegate. Login failures are turned into a blocked-startup payload via
 * StartupErrorCopy. Any exception during parsing or delegate calls is logged and dropped, so the
 * caller never sees it.
 */
package com.privebex.sdk.ui;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.bootstrap.StartupErrorCopy;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.SdkLogger;

import org.json.JSONObject;

/** Routes SDK events to the current UI delegate. */
public final class UiCoordinator implements PriveBexSdkListener {
    /**
     * Queried on every event rather than cached, so the UI delegate can change or be cleared at
     * any time.
     */
    public interface DelegateProvider {
        PriveBexSdkUiDelegate get();
    }

    private final DelegateProvider provider;

    public UiCoordinator(DelegateProvider provider) {
        this.provider = provider;
    }

    @Override public void onEvent(String type, String payloadJson) {
        // A null delegate means no UI is attached, and the event is dropped without parsing.
        PriveBexSdkUiDelegate delegate = provider.get();
        if (delegate == null) return;
        try {
            // The payload is parsed before the type is checked, so malformed JSON stops every
            // event type, including BootstrapReady, and only triggers the warning below.
            JSONObject payload = new JSONObject(payloadJson);
            switch (type) {
                case "BootstrapReady": delegate.dismissBootstrapUi(); break;
                case "BootstrapProgress": delegate.showBootstrapProgress(payloadJson); break;
                case "BootstrapBlocked": delegate.showBootstrapError(payloadJson); break;
                case "TermsRequired":
                    delegate.showTerms(payload.optString("documentsJson", "{}"));
                    // A missing userActionRequired counts as true, so the terms documents are
                    // followed by a login-gate payload unless the flag is explicitly false.
                    if (payload.optBoolean("userActionRequired", true)) {
                        delegate.showLogin(Json.object()
                            .put("state", "terms_required")
                            .put("presentation", "login_gate")
                            .put("canAccept", true)
                            .put("requiresCheckbox", payload.optBoolean("requiresCheckbox", true))
                            .put("policySetId", payload.optString("policySetId", ""))
                            .toString());
                    }
                    break;
                case "LoginStateChanged":
                    String state = payload.optString("state", "");
                    // The message field is used as the reason for login prompts and as the error
                    // code when the state is failed.
                    String reason = payload.optString("message", "");
                    if ("interactive_required".equals(state)) {
                        delegate.showLogin(Json.object()
                            .put("reason", reason)
                            .put("state", state)
                            .toString());
                    } else if ("failed".equals(state)) {
                        // Failures flagged as startupFailure are skipped here, and no error screen
                        // is shown for them.
                        if (!payload.optBoolean("startupFailure", false)) {
                            delegate.showBootstrapError(blockedPayload(reason));
                        }
                    } else if ("canceled".equals(state)) {
                        // An empty message becomes "user_canceled", so the login screen always
                        // receives a reason.
                        delegate.showLogin(Json.object()
                            .put("state", "canceled")
                            .put("reason", reason.isEmpty() ? "user_canceled" : reason)
                            .toString());
                        delegate.showTip("user_canceled");
                    }
                    break;
                case "PaymentUiStateChanged":
                    delegate.setInteractionBlocked(payload.optBoolean("visible", false), payload.optString("messageKey", "")); break;
                case "RedeemStateChanged":
                    String redeem = payload.optString("state", "");
                    // Only VALIDATING and REQUESTING block interaction; every other state,
                    // including an empty one, unblocks with an empty message key.
                    boolean busy = "VALIDATING".equals(redeem) || "REQUESTING".equals(redeem);
                    delegate.setInteractionBlocked(busy, busy ? "redeem_processing" : ""); break;
                case "RedeemResult":
                    // A missing ok flag counts as failure, so the tip may be shown with an empty
                    // error code.
                    if (!payload.optBoolean("ok", false)) delegate.showTip(payload.optString("errorCode", ""));
                    break;
                default: break;
            }
        } catch (Exception ignored) {
            SdkLogger.w("ui delegate dispatch failed for " + type);
        }
    }

    /**
     * Builds the JSON payload for showBootstrapError: a null code becomes "", retryable is always
     * true, and the title and tip keys come from the StartupErrorCopy mapping.
     */
    private static String blockedPayload(String errorCode) {
        StartupErrorCopy.Copy mapped = StartupErrorCopy.of(errorCode);
        return Json.object()
            .put("ok", false)
            .put("errorCode", errorCode == null ? "" : errorCode)
            .put("retryable", true)
            .put("errorTitleKey", mapped.titleKey)
            .put("errorTipKey", mapped.tipKey)
            .toString();
    }
}
