/*
 * Validates the parts of an SDK config JSON object that every mode shares and turns them into an
 * immutable Fields holder. Mode parsers such as DirectConfigParser call rejectUnknownFields with
 * their own list of allowed top-level keys, then rejectUnknownCommonBlocks, then parseCommon.
 * parseCommon reads each field with a default, checks it and returns Fields. Every failed check
 * throws at once an SdkInitException with code CONFIG_INVALID, built by fail, so the first bad
 * field stops parsing. The helpers requireNonEmpty and requireHttps are shared with the mode
 * parsers.
 */
package com.privebex.sdk.config;

import com.privebex.sdk.SdkInitException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Cross-mode SDK config parsing. Fails fast with a CONFIG_INVALID {@link SdkInitException}.
 */
public final class CommonConfigParser {
    /**
     * Static utility only; the private constructor keeps the class from being instantiated.
     */
    private CommonConfigParser() {
    }

    /** 解析配置里跨模式的公共字段。 */
    public static Fields parseCommon(JSONObject json) {
        // Values are trimmed before they are checked, so a key that holds only spaces counts as
        // missing. The TemplateValueGuard check runs only after the emptiness check has passed.
        String googleWebClientId = json.optString("googleWebClientId", "").trim();
        requireNonEmpty(googleWebClientId, "googleWebClientId");
        TemplateValueGuard.requireProductionValue("googleWebClientId", googleWebClientId);
        String cloudSaveDataKey = json.optString("cloudSaveDataKey", "player_data").trim();
        requireNonEmpty(cloudSaveDataKey, "cloudSaveDataKey");
        // matches() tests the whole string, so the default player_data passes, while a key
        // containing a space or longer than 64 characters is rejected.
        if (!cloudSaveDataKey.matches("[A-Za-z0-9_.\\-]{1,64}")) {
            throw fail("cloudSaveDataKey must match [A-Za-z0-9_.-]{1,64}");
        }
        // Asset paths only need to be non-empty here; whether the named asset exists is not
        // checked in this class.
        String productCatalogAsset = json.optString("productCatalogAsset", "config/recharge_catalog.json").trim();
        requireNonEmpty(productCatalogAsset, "productCatalogAsset");
        String mergeRulesAsset = json.optString("mergeRulesAsset", "config/merge_rules.json").trim();
        requireNonEmpty(mergeRulesAsset, "mergeRulesAsset");
        // Accepts 1 to 120 inclusive and defaults to 30 when the key is absent; for example, 0 or
        // 121 fails with "timeoutSeconds must be within 1..120 seconds".
        int timeoutSeconds = boundedInt(json, "timeoutSeconds", 30, 1, 120);
        String locale = json.optString("locale", "auto").trim();
        // A blank locale is set back to auto rather than rejected, so the returned Fields never
        // holds an empty locale.
        if (locale.isEmpty()) {
            locale = "auto";
        }
        boolean allowLoginWhenNoLegalDocument = json.optBoolean("allowLoginWhenNoLegalDocument", false);
        boolean requireAgreementCheckbox = json.optBoolean("requireAgreementCheckbox", true);
        // Zero is accepted here and gives a zero debounce through
        // CommonSdkConfig.cloudSaveDebounceMillis.
        int cloudSaveDebounceSeconds = json.optInt("cloudSaveDebounceSeconds", 10);
        if (cloudSaveDebounceSeconds < 0) {
            throw fail("cloudSaveDebounceSeconds must be >= 0");
        }
        // The default is 512 * 1024 = 524288 bytes; zero or negative values fail.
        long cloudSaveMaxBytes = json.optLong("cloudSaveMaxBytes", 512 * 1024);
        if (cloudSaveMaxBytes <= 0) {
            throw fail("cloudSaveMaxBytes must be a positive integer");
        }
        // Zero retries and a zero retry interval are both accepted; only negative values fail.
        int recoveryMaxRetries = json.optInt("recoveryMaxRetries", 3);
        if (recoveryMaxRetries < 0) {
            throw fail("recoveryMaxRetries must be >= 0");
        }
        long recoveryRetryIntervalMs = json.optLong("recoveryRetryIntervalMs", 1000);
        if (recoveryRetryIntervalMs < 0) {
            throw fail("recoveryRetryIntervalMs must be >= 0");
        }
        // opt-in encrypted credential storage; default off.
        boolean secureStoreEnabled = json.optBoolean("secureStoreEnabled", false);
        // top-level log-level switch.
        String logLevel = json.optString("logLevel", "info").trim().toLowerCase(Locale.ROOT);
        // The value is lower-cased with Locale.ROOT first, so WARN or Info are accepted and stored
        // as warn or info.
        if (!isValidLogLevel(logLevel)) {
            throw fail("logLevel must be one of verbose/info/warn/error");
        }
        // purchase submit path: VERIFY_PURCHASE or CREATE_THEN_SUBMIT (default).
        PaymentBackendMode paymentBackendMode;
        // valueOf needs the exact constant name after trimming, so a lower-case verify_purchase
        // fails. The enum's own exception is replaced by a CONFIG_INVALID error.
        try {
            paymentBackendMode = PaymentBackendMode.valueOf(
                    json.optString("paymentBackendMode", "CREATE_THEN_SUBMIT").trim());
        } catch (IllegalArgumentException paymentModeFault) {
            throw fail("paymentBackendMode must be VERIFY_PURCHASE or CREATE_THEN_SUBMIT");
        }

        // ui/telemetry blocks are optional; every sub-field is read with its own default.
        // The ui block is enabled when absent; the telemetry block is disabled when absent.
        JSONObject ui = json.optJSONObject("ui");
        // optJSONObject returns null when the key is missing or its value is not an object, so a
        // non-object ui value is treated the same as an absent block.
        boolean uiEnabled = ui == null || ui.optBoolean("enabled", true);
        String uiThemeAsset = ui == null ? "config/chgamesdk_theme.json"
                : ui.optString("themeAsset", "config/chgamesdk_theme.json").trim();
        String uiStringsOverrideAsset = ui == null ? "" : ui.optString("stringsOverrideAsset", "").trim();
        JSONObject telemetry = json.optJSONObject("telemetry");
        // A telemetry block that is present defaults to enabled. For example, telemetry: {} turns
        // telemetry on and then fails below, because baseUrl is empty.
        boolean telemetryEnabled = telemetry != null && telemetry.optBoolean("enabled", true);
        String telemetryBaseUrl = telemetry == null ? "" : telemetry.optString("baseUrl", "").trim();
        String telemetryEventKey = telemetry == null ? "" : telemetry.optString("eventKey", "").trim();
        // The numeric telemetry defaults (10 seconds, 20 events, 1000 events, 2097152 bytes = 2
        // MiB, 72 hours) apply both when the whole block is missing and when only the sub-field is
        // missing.
        int telemetryFlushIntervalSeconds = telemetry == null ? 10
                : telemetry.optInt("flushIntervalSeconds", 10);
        int telemetryFlushThreshold = telemetry == null ? 20 : telemetry.optInt("flushThreshold", 20);
        int telemetryMaxQueueEvents = telemetry == null ? 1000 : telemetry.optInt("maxQueueEvents", 1000);
        long telemetryMaxQueueBytes = telemetry == null ? 2097152L
                : telemetry.optLong("maxQueueBytes", 2097152L);
        int telemetryMaxLocalRetentionHours = telemetry == null ? 72
                : telemetry.optInt("maxLocalRetentionHours", 72);
        // Telemetry sub-values are validated only when telemetry is enabled. When it is disabled,
        // whatever numbers and strings were read are passed into Fields as they are.
        if (telemetryEnabled) {
            requireHttps(telemetryBaseUrl, "telemetry.baseUrl");
            requireNonEmpty(telemetryEventKey, "telemetry.eventKey");
            TemplateValueGuard.requireProductionValue("telemetry.baseUrl", telemetryBaseUrl);
            TemplateValueGuard.requireProductionValue("telemetry.eventKey", telemetryEventKey);
            if (telemetryFlushIntervalSeconds < 1) {
                throw fail("telemetry.flushIntervalSeconds must be >= 1");
            }
            // The threshold is capped at 50, the limit named in the error message; 51 fails even
            // if maxQueueEvents is larger.
            if (telemetryFlushThreshold < 1 || telemetryFlushThreshold > 50) {
                throw fail("telemetry.flushThreshold must be within 1..50 (server batch limit)");
            }
            if (telemetryMaxQueueEvents < 1) {
                throw fail("telemetry.maxQueueEvents must be >= 1");
            }
            if (telemetryMaxQueueBytes < 1) {
                throw fail("telemetry.maxQueueBytes must be >= 1");
            }
            if (telemetryMaxLocalRetentionHours < 1) {
                throw fail("telemetry.maxLocalRetentionHours must be >= 1");
            }
        }

        // The argument order must match the Fields constructor exactly. Many neighbouring
        // parameters share a type, so a swapped pair would still compile.
        return new Fields(googleWebClientId, cloudSaveDataKey, productCatalogAsset, mergeRulesAsset,
                timeoutSeconds, locale, allowLoginWhenNoLegalDocument, requireAgreementCheckbox,
                cloudSaveDebounceSeconds, cloudSaveMaxBytes, recoveryMaxRetries, recoveryRetryIntervalMs,
                secureStoreEnabled, logLevel, paymentBackendMode, uiEnabled, uiThemeAsset,
                uiStringsOverrideAsset, telemetryEnabled, telemetryBaseUrl, telemetryEventKey,
                telemetryFlushIntervalSeconds, telemetryFlushThreshold, telemetryMaxQueueEvents,
                telemetryMaxQueueBytes, telemetryMaxLocalRetentionHours);
    }

    /**
     * Rejects unknown sub-fields of the ui and telemetry blocks.
     */
    public static void rejectUnknownCommonBlocks(JSONObject json) {
        // Unlike rejectUnknownFields, this stops at the first unknown sub-field and names it with
        // its block prefix, for example ui.color.
        JSONObject ui = json.optJSONObject("ui");
        if (ui != null) {
            for (String field : iterable(ui.keys())) {
                if (!("enabled".equals(field) || "themeAsset".equals(field)
                        || "stringsOverrideAsset".equals(field))) {
                    throw fail("unknown config field: ui." + field);
                }
            }
        }
        // Keep the allowed telemetry names in step with the keys parseCommon reads; a new
        // sub-field read there but not listed here is rejected before parseCommon runs.
        JSONObject telemetry = json.optJSONObject("telemetry");
        if (telemetry != null) {
            for (String field : iterable(telemetry.keys())) {
                if (!("enabled".equals(field) || "baseUrl".equals(field) || "eventKey".equals(field)
                        || "flushIntervalSeconds".equals(field) || "flushThreshold".equals(field)
                        || "maxQueueEvents".equals(field) || "maxQueueBytes".equals(field)
                        || "maxLocalRetentionHours".equals(field))) {
                    throw fail("unknown config field: telemetry." + field);
                }
            }
        }
    }

    /** Reject any unknown top-level field. */
    static void rejectUnknownFields(JSONObject json, List<String> known) {
        // Collects every unknown key before failing, so a single error lists them all in the order
        // keys() yields them, for example "unknown config fields: foo,bar".
        Iterator<String> iterator = json.keys();
        List<String> unknown = new ArrayList<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!known.contains(key)) {
                unknown.add(key);
            }
        }
        if (!unknown.isEmpty()) {
            throw fail("unknown config fields: " + join(unknown));
        }
    }

    /**
     * Wraps one iterator so it can be used in a for-each loop. Each call to iterator() returns
     * that same object, so the result can be traversed only once.
     */
    private static Iterable<String> iterable(Iterator<String> iterator) {
        return new Iterable<String>() {
            @Override
            public Iterator<String> iterator() {
                return iterator;
            }
        };
    }

    /**
     * Joins with commas and no spaces; an empty list gives an empty string, but the only caller
     * passes a non-empty list.
     */
    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(values.get(i));
        }
        return builder.toString();
    }

    /**
     * The comparison is case-sensitive, so it expects a value that has already been lower-cased.
     */
    private static boolean isValidLogLevel(String level) {
        return "verbose".equals(level) || "info".equals(level) || "warn".equals(level)
                || "error".equals(level);
    }

    /**
     * Both null and the empty string fail; callers trim first, so whitespace-only values fail too.
     */
    static void requireNonEmpty(String value, String field) {
        if (value == null || value.isEmpty()) {
            throw fail("missing required config field: " + field);
        }
    }

    public static void requireHttps(String value, String field) {
        if (value == null || value.isEmpty()) {
            throw fail("missing required config field: " + field);
        }
        URI uri;
        try {
            // URI.create throws IllegalArgumentException on a syntax error; that exception is
            // turned into a CONFIG_INVALID error naming the field.
            uri = URI.create(value);
        } catch (IllegalArgumentException notAUrl) {
            throw fail(field + " is not a valid URL");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw fail(field + " must be a valid HTTPS address");
        }
    }

    /**
     * The error text ends in "seconds", so this helper suits only fields measured in seconds, such
     * as timeoutSeconds.
     */
    private static int boundedInt(JSONObject json, String field, int fallback, int min, int max) {
        int value = json.optInt(field, fallback);
        if (value < min || value > max) {
            throw fail(field + " must be within " + min + ".." + max + " seconds");
        }
        return value;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw fail(...) and the
     * compiler sees that branch end.
     */
    static SdkInitException fail(String message) {
        return new SdkInitException("CONFIG_INVALID", message);
    }

    /** 跨模式的公共配置字段。 */
    public static final class Fields {
        /**
         * Plain holder filled once by parseCommon; the package-private constructor means only
         * classes in this package can build it. Each field mirrors the field of the same name in
         * CommonSdkConfig.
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

        Fields(String googleWebClientId, String cloudSaveDataKey, String productCatalogAsset,
               String mergeRulesAsset, int timeoutSeconds, String locale,
               boolean allowLoginWhenNoLegalDocument, boolean requireAgreementCheckbox,
               int cloudSaveDebounceSeconds, long cloudSaveMaxBytes, int recoveryMaxRetries,
               long recoveryRetryIntervalMs, boolean secureStoreEnabled, String logLevel,
               PaymentBackendMode paymentBackendMode, boolean uiEnabled, String uiThemeAsset,
               String uiStringsOverrideAsset, boolean telemetryEnabled, String telemetryBaseUrl,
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
    }
}
