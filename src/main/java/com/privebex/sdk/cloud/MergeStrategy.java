package com.privebex.sdk.cloud;

/**
 * The merge strategies a rule can name.
 */
public enum MergeStrategy {
    /**
     * Constant names are matched exactly by valueOf in the parser, so renaming one breaks existing
     * rule documents.
     */
    LOCAL_FIRST,
    REMOTE_FIRST,
    /** Remote value constrained by the rule's {min,max}. */
    REMOTE_FIRST_VALID,
    MAX_NUMBER,
    MIN_NUMBER,
    BOOL_OR,
    BOOL_AND,
    MAP_MAX,
    MAP_MIN,
    MAP_BOOL_OR,
    ARRAY_UNION,
    /** Decided by the rule's {@code timeField}. */
    TIMESTAMP_NEWEST_WINS,
    CUSTOM,
}
