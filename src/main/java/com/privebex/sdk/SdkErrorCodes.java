/*
 * String constants for error codes carried in SDK results and init failures; each value is spelled
 * exactly like its constant name, so hosts match on those strings.
 */
package com.privebex.sdk;

/**
 * SDK 层稳定错误码清单。
 */
public final class SdkErrorCodes {
    /**
     * Fallback code used in four places: SdkInitException substitutes it for a null code, init
     * uses it for exceptions that are not SdkInitException, the UI delegate receives it instead of
     * an empty code, and it is the starting value that retryBootstrap reports.
     */
    public static final String CONFIG_INVALID = "CONFIG_INVALID";
    public static final String EMPTY_INPUT = "EMPTY_INPUT";
    public static final String SDK_NOT_READY = "SDK_NOT_READY";
    public static final String TERMS_NOT_ACCEPTED = "TERMS_NOT_ACCEPTED";
    public static final String ACTIVITY_UNAVAILABLE = "ACTIVITY_UNAVAILABLE";
    public static final String AUTH_TOKEN_EXPIRED = "AUTH_TOKEN_EXPIRED";
    public static final String UNAUTHORIZED = "UNAUTHORIZED";
    public static final String AUTH_NETWORK = "AUTH_NETWORK";
    public static final String AUTH_SERVER = "AUTH_SERVER";
    public static final String NETWORK_ERROR = "NETWORK_ERROR";
    public static final String STARTUP_TIMEOUT = "STARTUP_TIMEOUT";
    public static final String RESPONSE_INVALID = "RESPONSE_INVALID";
    public static final String AUTH_FAILED = "AUTH_FAILED";
    public static final String ADAPTER_NOT_REGISTERED = "ADAPTER_NOT_REGISTERED";
    public static final String GOOGLE_SILENT_TIMEOUT = "GOOGLE_SILENT_TIMEOUT";
    public static final String GOOGLE_INTERACTIVE_TIMEOUT = "GOOGLE_INTERACTIVE_TIMEOUT";
    public static final String GOOGLE_INTERACTIVE_FAILED = "GOOGLE_INTERACTIVE_FAILED";
    public static final String GOOGLE_CREDENTIAL_UNAVAILABLE = "GOOGLE_CREDENTIAL_UNAVAILABLE";
    public static final String SERVER_REJECTED = "SERVER_REJECTED";
    public static final String CLOUD_UNAVAILABLE = "CLOUD_UNAVAILABLE";
    public static final String CLOUD_TOO_LARGE = "CLOUD_TOO_LARGE";
    public static final String CLOUD_LOAD_UNCERTAIN = "CLOUD_LOAD_UNCERTAIN";
    public static final String USER_CANCELED = "USER_CANCELED";
    public static final String CATALOG_INVALID = "CATALOG_INVALID";
    public static final String BILLING_UNAVAILABLE = "BILLING_UNAVAILABLE";
    public static final String PURCHASE_BUSY = "PURCHASE_BUSY";
    public static final String PAYMENT_PRODUCT_INVALID = "PAYMENT_PRODUCT_INVALID";
    public static final String REDEEM_INVALID_CODE = "REDEEM_INVALID_CODE";
    public static final String REDEEM_BUSY = "REDEEM_BUSY";
    public static final String DEPENDENCY_INVALID = "DEPENDENCY_INVALID";
    public static final String UI_CREATE_FAILED = "UI_CREATE_FAILED";
    public static final String LEGAL_LOAD_FAILED = "LEGAL_LOAD_FAILED";
    public static final String LEGAL_CONTENT_INVALID = "LEGAL_CONTENT_INVALID";
    public static final String TELEMETRY_KEY_INVALID = "TELEMETRY_KEY_INVALID";
    public static final String TELEMETRY_EVENT_INVALID = "TELEMETRY_EVENT_INVALID";
    public static final String TELEMETRY_SENSITIVE_FIELD = "TELEMETRY_SENSITIVE_FIELD";
    public static final String TELEMETRY_RATE_LIMITED = "TELEMETRY_RATE_LIMITED";
    public static final String TELEMETRY_DROPPED = "TELEMETRY_DROPPED";
    public static final String TELEMETRY_DISABLED = "TELEMETRY_DISABLED";
    public static final String TELEMETRY_UNAVAILABLE = "TELEMETRY_UNAVAILABLE";
    public static final String LOCAL_STORE_ERROR = "LOCAL_STORE_ERROR";
    public static final String CLOUD_UNMATCHED_FIELD = "CLOUD_UNMATCHED_FIELD";
    public static final String MERGE_RULE_INVALID = "MERGE_RULE_INVALID";

    /**
     * Private constructor keeps this a constants-only holder.
     */
    private SdkErrorCodes() {
    }
}
