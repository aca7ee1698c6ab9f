/*
 * Immutable rule read by MergeEngine. path names a JSON location, or a parent with a trailing ".*"
 * for its direct children. validMin and validMax feed REMOTE_FIRST_VALID, and timeField feeds
 * TIMESTAMP_NEWEST_WINS.
 */
package com.privebex.sdk.cloud;

/** One merge rule: a JSON path and the strategy applied to it. */
public final class MergeRule {
    public final String path;
    public final MergeStrategy strategy;
    public final Double validMin;
    public final Double validMax;
    public final String timeField;

    public MergeRule(String path, MergeStrategy strategy, Double validMin, Double validMax, String timeField) {
        this.path = path;
        this.strategy = strategy;
        this.validMin = validMin;
        this.validMax = validMax;
        this.timeField = timeField;
    }

    public boolean isWildcard() {
        return path.endsWith(".*");
    }

    @Override
    public String toString() {
        return path + "->" + strategy;
    }
}
