package com.privebex.sdk.cloud;

/**
 * What to do with a leaf path no merge rule matches.
 *
 * <ul>
 *   <li>{@link #ERROR_ON_UNMATCHED} — fail (the default).</li>
 *   <li>{@link #LOCAL_FIRST} — prefer the local value.</li>
 *   <li>{@link #REMOTE_FIRST} — prefer the remote value.</li>
 * </ul>
 */
public enum UnmatchedPolicy {
    /**
     * Constant names must match the document's unmatchedPolicy string exactly; ERROR_ON_UNMATCHED
     * is used when the field is absent.
     */
    ERROR_ON_UNMATCHED,
    LOCAL_FIRST,
    REMOTE_FIRST,
}
