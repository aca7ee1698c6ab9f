/*
 * Holds the validated cross-mode settings as public final fields and converts the values given in
 * seconds to milliseconds for callers. Mode-specific configs such as DirectSdkConfig extend it and
 * pass all 26 shared values through the protected constructor, which stores them as given without
 * checking them. The checks live in CommonConfigParser.parseCommon, whose Fields holder carries
 * the same values in the same order.
 */
package com.privebex.sdk.config;

/**
 * 跨模式 SDK 配置的公共字段。
 */
public class CommonSdkConfig {
    /**
     * Each field is assigned once in the constructor, so the fields of a config object do not
     * change after construction.
     */
    public final String googleWebClientId;
    public final String cloudSaveDataKey;
    public final String productCatalogAsset;
    public final String mergeRulesAsset;
    public final int timeoutSeconds;
    public final String locale;
    public final boolean allowLoginWhenNoLegalDocument;
    public final boolean requireAgreementCheckbox;
    public final int cloudSaveDebounceSeconds;
    public final long cloudSaveMaxBytes;
    public final int recoveryMaxRetries;
    public final long recoveryRetryIntervalMs;
    public final boolean secureStoreEnabled;
    public final String logLevel;
    public final PaymentBackendMode paymentBackendMode;
    public final boolean uiEnabled;
    public final String uiThemeAsset;
    public final String uiStringsOverrideAsset;
    public final boolean telemetryEnabled;
    public final String telemetryBaseUrl;
    public final String telemetryEventKey;
    public final int telemetryFlushIntervalSeconds;
    public final int telemetryFlushThreshold;
    public final int telemetryMaxQueueEvents;
    public final long telemetryMaxQueueBytes;
    public final int telemetryMaxLocalRetentionHours;

    /**
     * The parameters follow the same order as Fields, and subclasses must pass them by position.
     * Several adjacent parameters share a type, so a swapped pair compiles without complaint.
     */
    protected CommonSdkConfig(String googleWebClientId, String cloudSaveDataKey,
                              String productCatalogAsset, String mergeRulesAsset, int timeoutSeconds,
                              String locale, boolean allowLoginWhenNoLegalDocument,
                              boolean requireAgreementCheckbox, int cloudSaveDebounceSeconds,
                              long cloudSaveMaxBytes, int recoveryMaxRetries,
                              long recoveryRetryIntervalMs, boolean secureStoreEnabled,
                              String logLevel, PaymentBackendMode paymentBackendMode,
                              boolean uiEnabled, String uiThemeAsset, String uiStringsOverrideAsset,
                              boolean telemetryEnabled, String telemetryBaseUrl,
                              String telemetryEventKey, int telemetryFlushIntervalSeconds,
                              int telemetryFlushThreshold, int telemetryMaxQueueEvents,
                              long telemetryMaxQueueBytes, int telemetryMaxLocalRetentionHours) {
        this.googleWebClientId = googleWebClientId;
        this.cloudSaveDataKey = cloudSaveDataKey;
        this.productCatalogAsset = productCatalogAsset;
        this.mergeRulesAsset = mergeRulesAsset;
        this.timeoutSeconds = timeoutSeconds;
        this.locale = locale;
        this.allowLoginWhenNoLegalDocument = allowLoginWhenNoLegalDocument;
        this.requireAgreementCheckbox = requireAgreementCheckbox;
        this.cloudSaveDebounceSeconds = cloudSaveDebounceSeconds;
        this.cloudSaveMaxBytes = cloudSaveMaxBytes;
        this.recoveryMaxRetries = recoveryMaxRetries;
        this.recoveryRetryIntervalMs = recoveryRetryIntervalMs;
        this.secureStoreEnabled = secureStoreEnabled;
        this.logLevel = logLevel;
        this.paymentBackendMode = paymentBackendMode;
        this.uiEnabled = uiEnabled;
        this.uiThemeAsset = uiThemeAsset;
        this.uiStringsOverrideAsset = uiStringsOverrideAsset;
        this.telemetryEnabled = telemetryEnabled;
        this.telemetryBaseUrl = telemetryBaseUrl;
        this.telemetryEventKey = telemetryEventKey;
        this.telemetryFlushIntervalSeconds = telemetryFlushIntervalSeconds;
        this.telemetryFlushThreshold = telemetryFlushThreshold;
        this.telemetryMaxQueueEvents = telemetryMaxQueueEvents;
        this.telemetryMaxQueueBytes = telemetryMaxQueueBytes;
        this.telemetryMaxLocalRetentionHours = telemetryMaxLocalRetentionHours;
    }

    public long cloudSaveDebounceMillis() {
        // Multiplying by 1000L widens the value to long before the multiplication, so a large int
        // cannot overflow; with the default of 10 seconds this returns 10000.
        return cloudSaveDebounceSeconds * 1000L;
    }

    public long timeoutMillis() {
        // Uses the same long arithmetic; the default timeout of 30 seconds gives 30000, and the
        // parser's upper bound of 120 seconds gives 120000.
        return timeoutSeconds * 1000L;
    }
}
