/*
 * Turns a Direct-mode config JSON string into a DirectSdkConfig. parse first rejects empty or
 * malformed text, then unknown top-level keys and unknown ui or telemetry sub-fields. Next it
 * checks the directGameCenter block, and only then hands the whole object to
 * CommonConfigParser.parseCommon for the shared fields. The first failed check throws a
 * CONFIG_INVALID SdkInitException, so a problem in directGameCenter is reported before any problem
 * in the shared fields.
 */
package com.privebex.sdk.config;

import com.privebex.sdk.SdkInitException;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Parse Direct-mode config. The integrator's own backend is given by the required fields
 * {@code directGameCenter.baseUrl} (an {@code https://} address), {@code directGameCenter.appId}
 * and {@code directGameCenter.appSecret}. Rejects gameServer and integrationMode.
 */
public final class DirectConfigParser {
    // allowed top-level fields; anything else is rejected.
    private static final List<String> KNOWN = Arrays.asList(
            "googleWebClientId", "cloudSaveDataKey",
            "productCatalogAsset", "mergeRulesAsset",
            "directGameCenter", "timeoutSeconds", "locale",
            "allowLoginWhenNoLegalDocument", "requireAgreementCheckbox",
            "cloudSaveDebounceSeconds", "cloudSaveMaxBytes",
            "recoveryMaxRetries", "recoveryRetryIntervalMs", "secureStoreEnabled",
            "logLevel", "paymentBackendMode",
            "ui", "telemetry", "extra");

    private DirectConfigParser() {
    }

    public static DirectSdkConfig parse(String json) {
        // Whitespace-only input is treated like null, so it fails here rather than in the JSON
        // parser.
        if (json == null || json.trim().isEmpty()) {
            throw fail("config json is empty");
        }
        JSONObject object;
        try {
            // Any exception from the JSON parser is wrapped, with its message, into a
            // CONFIG_INVALID error. This includes valid JSON that is not an object, such as an
            // array.
            object = new JSONObject(json);
        } catch (Exception parseFault) {
            throw fail("config is not a valid JSON object: " + parseFault.getMessage());
        }
        // A new top-level config key must be added to KNOWN; otherwise every config that uses it
        // fails here.
        CommonConfigParser.rejectUnknownFields(object, KNOWN);
        // ui/telemetry 是公共块，见 CommonConfigParser.rejectUnknownCommonBlocks。
        CommonConfigParser.rejectUnknownCommonBlocks(object);
        rejectAbsent(object, "gameServer", "gameServer is not allowed in Direct config");
        rejectAbsent(object, "integrationMode", "integrationMode is removed; mode is fixed by the AAR");

        JSONObject directGameCenter = object.optJSONObject("directGameCenter");
        if (directGameCenter == null) {
            throw fail("missing required config field: directGameCenter");
        }
        // baseUrl / appId / appSecret are required and rejected when empty.
        for (String field : Arrays.asList("baseUrl", "appId", "appSecret")) {
            CommonConfigParser.requireNonEmpty(directGameCenter.optString(field, "").trim(),
                    "directGameCenter." + field);
        }
        // The values are read again after the loop above has made sure each one is non-empty; the
        // stored values are trimmed.
        String baseUrl = directGameCenter.optString("baseUrl", "").trim();
        String appId = directGameCenter.optString("appId", "").trim();
        String appSecret = directGameCenter.optString("appSecret", "").trim();
        // Only baseUrl gets the HTTPS check; appId and appSecret only need to be non-empty and
        // pass the template guard.
        CommonConfigParser.requireHttps(baseUrl, "directGameCenter.baseUrl");
        TemplateValueGuard.requireProductionValue("directGameCenter.baseUrl", baseUrl);
        TemplateValueGuard.requireProductionValue("directGameCenter.appId", appId);
        TemplateValueGuard.requireProductionValue("directGameCenter.appSecret", appSecret);

        CommonConfigParser.Fields common = CommonConfigParser.parseCommon(object);
        return new DirectSdkConfig(common.googleWebClientId, common.cloudSaveDataKey,
                common.productCatalogAsset, common.mergeRulesAsset, common.timeoutSeconds,
                common.locale, common.allowLoginWhenNoLegalDocument,
                common.requireAgreementCheckbox, common.cloudSaveDebounceSeconds,
                common.cloudSaveMaxBytes, common.recoveryMaxRetries, common.recoveryRetryIntervalMs,
                common.secureStoreEnabled, common.logLevel, common.paymentBackendMode, common.uiEnabled,
                common.uiThemeAsset, common.uiStringsOverrideAsset, common.telemetryEnabled,
                common.telemetryBaseUrl, common.telemetryEventKey, common.telemetryFlushIntervalSeconds,
                common.telemetryFlushThreshold, common.telemetryMaxQueueEvents,
                common.telemetryMaxQueueBytes, common.telemetryMaxLocalRetentionHours,
                baseUrl, appId, appSecret);
    }

    /**
     * has() is true even when the key maps to JSON null, so the key merely being present fails.
     */
    private static void rejectAbsent(JSONObject json, String field, String message) {
        if (json.has(field)) {
            throw fail(message);
        }
    }

    /**
     * Delegates to CommonConfigParser.fail, so every error from this parser carries the
     * CONFIG_INVALID code.
     */
    private static SdkInitException fail(String message) {
        return CommonConfigParser.fail(message);
    }
}
