/*
 * Adds the integrator backend's address and app credentials to the shared settings of
 * CommonSdkConfig, forming the object that DirectConfigParser.parse returns. The constructor
 * passes the first 26 arguments to the superclass unchanged and stores the last three itself. The
 * parser has already trimmed those three and checked that they are non-empty, and has checked that
 * the address is HTTPS.
 */
package com.privebex.sdk.config;

/** The parsed Direct-mode config. Extends the cross-mode 公共字段 and carries the Direct business backend address. */
public final class DirectSdkConfig extends CommonSdkConfig {
    /**
     * Set from directGameCenter.baseUrl, directGameCenter.appId and directGameCenter.appSecret
     * respectively.
     */
    public final String directBaseUrl;
    public final String directAppId;
    public final String directAppSecret;

    public DirectSdkConfig(String googleWebClientId, String cloudSaveDataKey, String productCatalogAsset,
                    String mergeRulesAsset, int timeoutSeconds, String locale,
                    boolean allowLoginWhenNoLegalDocument, boolean requireAgreementCheckbox,
                    int cloudSaveDebounceSeconds, long cloudSaveMaxBytes, int recoveryMaxRetries,
                    long recoveryRetryIntervalMs, boolean secureStoreEnabled, String logLevel,
                    PaymentBackendMode paymentBackendMode, boolean uiEnabled, String uiThemeAsset,
                    String uiStringsOverrideAsset, boolean telemetryEnabled, String telemetryBaseUrl,
                    String telemetryEventKey, int telemetryFlushIntervalSeconds,
                    int telemetryFlushThreshold, int telemetryMaxQueueEvents,
                    long telemetryMaxQueueBytes, int telemetryMaxLocalRetentionHours,
                    String directBaseUrl, String directAppId, String directAppSecret) {
        super(googleWebClientId, cloudSaveDataKey, productCatalogAsset, mergeRulesAsset,
                timeoutSeconds, locale, allowLoginWhenNoLegalDocument, requireAgreementCheckbox,
                cloudSaveDebounceSeconds, cloudSaveMaxBytes, recoveryMaxRetries,
                recoveryRetryIntervalMs, secureStoreEnabled, logLevel, paymentBackendMode, uiEnabled,
                uiThemeAsset, uiStringsOverrideAsset, telemetryEnabled, telemetryBaseUrl,
                telemetryEventKey, telemetryFlushIntervalSeconds, telemetryFlushThreshold,
                telemetryMaxQueueEvents, telemetryMaxQueueBytes, telemetryMaxLocalRetentionHours);
        this.directBaseUrl = directBaseUrl;
        this.directAppId = directAppId;
        this.directAppSecret = directAppSecret;
    }

    /** The HTTPS origin of the business backend (Direct = integrator backend). */
    public String businessBaseUrl() {
        // Returns the stored address unchanged, without removing a trailing slash or a path.
        return directBaseUrl;
    }
}
