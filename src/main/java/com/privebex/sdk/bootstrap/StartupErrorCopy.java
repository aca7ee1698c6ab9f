/*
 * Picks the title and tip string keys that the startup error panel shows for an error code.
 * Related codes share one pair per group: network, timeout, config, legal, sign-in, session or UI.
 */
package com.privebex.sdk.bootstrap;

/**
 * Maps a blocked/startup error code to the string keys of the startup error panel. Codes with no
 * copy of their own, and null, get the general pair.
 */
public final class StartupErrorCopy {

    /**
     * An immutable pair of string keys. Its constructor is package-private, and the shared
     * instances are the constants below.
     */
    public static final class Copy {
        public final String titleKey;
        public final String tipKey;

        Copy(String titleKey, String tipKey) {
            this.titleKey = titleKey;
            this.tipKey = tipKey;
        }
    }

    private static final Copy GENERAL = new Copy("chsdk_bootstrap_error_title", "chsdk_bootstrap_error_tip");
    private static final Copy NETWORK = new Copy("chsdk_error_network_title", "chsdk_error_network_tip");
    private static final Copy TIMEOUT = new Copy("chsdk_error_timeout_title", "chsdk_error_timeout_tip");
    private static final Copy CONFIG = new Copy("chsdk_error_config_title", "chsdk_error_config_tip");
    private static final Copy LEGAL = new Copy("chsdk_error_legal_title", "chsdk_error_legal_tip");
    private static final Copy SIGN_IN = new Copy("chsdk_error_sign_in_title", "chsdk_error_sign_in_tip");
    private static final Copy SESSION = new Copy("chsdk_error_session_title", "chsdk_error_session_tip");
    private static final Copy UI = new Copy("chsdk_error_ui_title", "chsdk_error_ui_tip");

    private StartupErrorCopy() {
    }

    /**
     * Matching is exact and case-sensitive: AUTH_NETWORK gives the network pair, while
     * auth_network falls to the general one. The null check comes first because a switch on a null
     * String throws NullPointerException.
     */
    public static Copy of(String code) {
        if (code == null) {
            return GENERAL;
        }
        switch (code) {
            case "NETWORK_ERROR":
            case "AUTH_NETWORK":
                return NETWORK;
            case "STARTUP_TIMEOUT":
            case "GOOGLE_SILENT_TIMEOUT":
            case "GOOGLE_INTERACTIVE_TIMEOUT":
                return TIMEOUT;
            case "CONFIG_INVALID":
            case "CATALOG_INVALID":
                return CONFIG;
            case "LEGAL_LOAD_FAILED":
            case "LEGAL_CONTENT_INVALID":
                return LEGAL;
            case "GOOGLE_INTERACTIVE_FAILED":
            case "AUTH_FAILED":
            case "AUTH_SERVER":
                return SIGN_IN;
            case "AUTH_TOKEN_EXPIRED":
                return SESSION;
            case "UI_CREATE_FAILED":
                return UI;
            default:
                return GENERAL;
        }
    }

    /**
     * Shorthand for of(code).titleKey, so an unknown code yields chsdk_bootstrap_error_title.
     */
    public static String titleKeyFor(String code) {
        return of(code).titleKey;
    }

    /**
     * Same lookup as titleKeyFor but returns the tip key, e.g. chsdk_error_timeout_tip for
     * STARTUP_TIMEOUT.
     */
    public static String tipKeyFor(String code) {
        return of(code).tipKey;
    }
}
