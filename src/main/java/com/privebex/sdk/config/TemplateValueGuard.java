package com.privebex.sdk.config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shared rule for rejecting template placeholder configuration at the source.
 */
final class TemplateValueGuard {

    /**
     * Substring markers that indicate a value was never replaced. Matching is case-insensitive.
     */
    private static final List<String> MARKERS = Arrays.asList(
            "your_",
            "your-",
            "replace-with-",
            "gamecenter.example.com",
            "com.example."
    );

    private TemplateValueGuard() {
    }

    /**
     * Returns the marker the value matched, or {@code null} when it matches none or is null or
     * empty.
     */
    static String markerIn(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // The root locale keeps case folding independent of the device language. Markers must stay
        // lowercase to match.
        String lowered = value.toLowerCase(Locale.ROOT);
        // List order decides which marker is reported when several match.
        for (String marker : MARKERS) {
            if (lowered.contains(marker)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Rejects a value that still carries template placeholder markers.
     */
    static void requireProductionValue(String label, String value) {
        // A null or empty value passes, so callers must reject blank values separately.
        String marker = markerIn(value);
        if (marker != null) {
            throw CommonConfigParser.fail(label + " still holds the template value "
                    + "(matched \"" + marker + "\"); fill in the production value before shipping");
        }
    }
}
