package com.privebex.sdk.ui;

/**
 * Single parser/normalizer for app connectivity status.
 *
 * <p>{@code up} and {@code down} are the only definitive observations. Missing,
 * null, or unsupported input normalizes to {@code unknown}.
 */
final class AppConnectivityStatus {
    static final String UP = "up";
    static final String DOWN = "down";
    static final String UNKNOWN = "unknown";
    static final int COLOR_UP = 0xFF10B981;
    static final int COLOR_DOWN = 0xFFEF4444;
    static final int COLOR_UNKNOWN = 0xFF9CA3AF;

    private AppConnectivityStatus() {
    }

    static boolean isUp(String status) {
        // Trimmed and case-insensitive, so " UP " counts as up.
        return status != null && UP.equalsIgnoreCase(status.trim());
    }

    static boolean isDown(String status) {
        return status != null && DOWN.equalsIgnoreCase(status.trim());
    }

    /**
     * Every other input, including null, "" and any other word, becomes unknown.
     */
    static String normalize(String status) {
        if (isUp(status)) {
            return UP;
        }
        if (isDown(status)) {
            return DOWN;
        }
        return UNKNOWN;
    }
}
