/*
 * Unchecked error that MergeEngine throws to abort a merge. path holds the failing rule or leaf
 * path, or, when unmatched fields block the merge, the comma-joined list of those paths, which
 * unmatchedFields trims for display.
 */
package com.privebex.sdk.cloud;

/** Merge rule validation error. */
public class MergeRuleException extends RuntimeException {
    public final String path;
    public final boolean unmatched;

    public MergeRuleException(String message) {
        this(message, "", false);
    }

    public MergeRuleException(String message, String path, boolean unmatched) {
        super(message);
        this.path = path;
        this.unmatched = unmatched;
    }

    /** Returns at most maxEntries unmatched paths, followed by a count of the remaining ones. */
    public String unmatchedFields(int maxEntries) {
        // The one-argument constructor leaves unmatched false, so errors built with it give ""
        // here.
        if (!unmatched || path == null || path.trim().isEmpty()) {
            return "";
        }
        // path holds the unmatched paths joined by commas.
        String[] parts = path.split(",");
        // A maxEntries below 1 is treated as 1. Example: path "a,b,c" with maxEntries 2 writes a
        // and b, then stops at c and yields "a,b,+1 more".
        int limit = Math.max(1, maxEntries);
        StringBuilder builder = new StringBuilder();
        int written = 0;
        for (String part : parts) {
            String value = part == null ? "" : part.trim();
            if (value.isEmpty()) {
                continue;
            }
            if (written == limit) {
                builder.append(",+").append(parts.length - written).append(" more");
                break;
            }
            if (written > 0) {
                builder.append(',');
            }
            builder.append(value);
            written++;
        }
        return builder.toString();
    }
}
