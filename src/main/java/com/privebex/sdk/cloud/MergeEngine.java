/*
 * Merges a local and a remote JSON snapshot into one JSON string by walking an ordered rule list.
 * merge copies local as the starting result, then for each rule collects the leaf paths it
 * affects, writes the strategy's result into the copy and records paths in a covered set. Later
 * rules and the unmatched pass consult that set, so earlier rules take precedence. Subtree
 * strategies replace the whole value at the rule path, while the others write single leaves.
 * Leaves no rule matches are resolved by the unmatched policy or block the merge, and soft
 * problems collect in warnings for the caller to read after merge returns.
 */
package com.privebex.sdk.cloud;

import com.privebex.sdk.MergeCallback;
import com.privebex.sdk.core.Json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Deep merge of a local snapshot and a remote cloud snapshot. */
public final class MergeEngine {
    private final MergeCallback customCallback;
    /**
     * Cleared at the start of every merge, so it holds only the last merge's warnings; the getter
     * hands out this same mutable list.
     */
    private final List<String> warnings = new ArrayList<>();

    public MergeEngine(MergeCallback customCallback) {
        this.customCallback = customCallback;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public String merge(String localJson, String remoteJson, MergeRulesParser.ParsedRules rules) {
        warnings.clear();
        JSONObject local = parseObject(localJson, "local");
        JSONObject remote = parseObject(remoteJson, "remote");
        // The result starts as a copy of local, so a path that no rule or policy writes keeps its
        // local value, and remote-only paths appear only when something writes them.
        JSONObject merged = Json.copy(local);
        // Holds rule paths and leaf paths already written; a path at or below a covered one is
        // skipped by later rules and by the unmatched pass.
        Set<String> covered = new HashSet<>();
        List<String> unmatched = new ArrayList<>();

        // Later rules skip covered paths, and a later subtree rule over an enclosing path puts
        // earlier leaves back after it runs.
        for (MergeRule rule : rules.rules) {
            List<String> affected = collectRuleLeaves(rule, local, remote, covered);
            if (affected.isEmpty()) {
                continue;
            }
            // A subtree strategy gets the whole value at rule.path once, and applySubtreeRule adds
            // that path to covered itself; the other strategies run once per leaf, and each leaf
            // is marked here.
            if (isSubtreeStrategy(rule.strategy)) {
                applySubtreeRule(rule, local, remote, merged, covered);
            } else {
                for (String leafPath : affected) {
                    applyLeafRule(rule, leafPath, local, remote, merged);
                    covered.add(leafPath);
                }
            }
        }

        // Local leaves come first, then remote-only ones, deduplicated through the shared
        // unknownSeen set and sorted so the unmatched list and the warning text come out in a
        // stable order.
        List<String> unknown = new ArrayList<>();
        Set<String> unknownSeen = new HashSet<>();
        collectLeavesExcludingCovered(local, covered, unknown, unknownSeen);
        collectLeavesExcludingCovered(remote, covered, unknown, unknownSeen);
        Collections.sort(unknown);
        for (String leaf : unknown) {
            // A leaf that some rule matches but no rule covered does not count as unmatched; it
            // stays as merged holds it, which is the local value or nothing.
            if (!covered.contains(leaf) && findRule(rules.rules, leaf) == null) {
                unmatched.add(leaf);
            }
        }

        if (!unmatched.isEmpty()) {
            // The exception carries the comma-joined paths with unmatched set, which
            // MergeRuleException.unmatchedFields later splits for display.
            if (rules.unmatchedPolicy == UnmatchedPolicy.ERROR_ON_UNMATCHED) {
                throw new MergeRuleException("unmatched fields blocked the merge",
                        joinPaths(unmatched), true);
            }
            String policyName = rules.unmatchedPolicy == UnmatchedPolicy.REMOTE_FIRST
                    ? "REMOTE_FIRST"
                    : "LOCAL_FIRST";
            warnings.add("unmatched fields resolved by " + policyName + ": "
                    + joinPaths(unmatched));
            // Example with local {"a":1}, remote {"a":2,"b":3} and no rules: REMOTE_FIRST yields
            // a=2 and b=3, while LOCAL_FIRST keeps a=1 and only fills b=3 from remote.
            for (String leaf : unmatched) {
                Object remoteValue = PathSelector.get(remote, leaf);
                if (rules.unmatchedPolicy == UnmatchedPolicy.REMOTE_FIRST
                        && remoteValue != PathSelector.MISSING) {
                    PathSelector.set(merged, leaf, remoteValue);
                }
                if (rules.unmatchedPolicy == UnmatchedPolicy.LOCAL_FIRST
                        && PathSelector.get(merged, leaf) == PathSelector.MISSING
                        && remoteValue != PathSelector.MISSING) {
                    PathSelector.set(merged, leaf, remoteValue);
                }
            }
        }
        return merged.toString();
    }

    /**
     * These strategies take the whole value at the rule path (an object, array or record) rather
     * than one scalar leaf; merge and collectRuleLeaves use this to choose between one subtree
     * call and per-leaf calls.
     */
    private static boolean isSubtreeStrategy(MergeStrategy strategy) {
        switch (strategy) {
            case MAP_MAX:
            case MAP_MIN:
            case MAP_BOOL_OR:
            case ARRAY_UNION:
            case TIMESTAMP_NEWEST_WINS:
            case CUSTOM:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the deduplicated paths a rule will touch, local leaves before remote-only ones; an
     * empty list makes merge skip the rule. A wildcard takes every uncovered leaf that is a direct
     * child of its prefix. A plain path yields nothing when it or an ancestor is covered. It
     * yields itself alone when a subtree strategy finds a value on either side, or when either
     * side holds a leaf there. Otherwise it yields every uncovered leaf beneath the path plus a
     * dot.
     */
    private static List<String> collectRuleLeaves(
            MergeRule rule, JSONObject local, JSONObject remote, Set<String> covered) {
        List<String> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (rule.isWildcard()) {
            for (String leaf : collectLeavesExcludingCovered(
                    local, covered, new ArrayList<String>(), new HashSet<String>())) {
                addWildcardLeaf(rule, leaf, result, seen);
            }
            for (String leaf : collectLeavesExcludingCovered(
                    remote, covered, new ArrayList<String>(), new HashSet<String>())) {
                addWildcardLeaf(rule, leaf, result, seen);
            }
            return result;
        }

        String rulePath = rule.path;
        String descendPrefix = rulePath + ".";
        Object localTarget = PathSelector.get(local, rulePath);
        Object remoteTarget = PathSelector.get(remote, rulePath);
        // A path at or beneath one an earlier rule covered is left to that rule.
        if (isCoveredBy(rulePath, covered)) {
            return result;
        }
        if (isSubtreeStrategy(rule.strategy)
                && (localTarget != PathSelector.MISSING || remoteTarget != PathSelector.MISSING)) {
            result.add(rulePath);
            return result;
        }
        if ((localTarget != PathSelector.MISSING && PathSelector.isLeaf(localTarget))
                || (remoteTarget != PathSelector.MISSING && PathSelector.isLeaf(remoteTarget))) {
            result.add(rulePath);
            return result;
        }

        // Reached only when neither side holds a leaf at the path; the rule then fans out to the
        // uncovered leaves found beneath it, and a path absent on both sides yields none.
        for (String leaf : collectLeavesExcludingCovered(
                local, covered, new ArrayList<String>(), new HashSet<String>())) {
            addDescendantLeaf(rulePath, descendPrefix, leaf, covered, result, seen);
        }
        for (String leaf : collectLeavesExcludingCovered(
                remote, covered, new ArrayList<String>(), new HashSet<String>())) {
            addDescendantLeaf(rulePath, descendPrefix, leaf, covered, result, seen);
        }
        return result;
    }

    private static void addWildcardLeaf(
            MergeRule rule, String leaf, List<String> result, Set<String> seen) {
        if (matches(rule, leaf) && seen.add(leaf)) {
            result.add(leaf);
        }
    }

    /**
     * Adds a leaf lying under descendPrefix unless the leaf itself or any intermediate path
     * between rulePath and the leaf is covered; for rule "a" and leaf "a.b.c" it checks "a.b" and
     * then "a.b.c".
     */
    private static void addDescendantLeaf(
            String rulePath,
            String descendPrefix,
            String leaf,
            Set<String> covered,
            List<String> result,
            Set<String> seen) {
        if (!leaf.startsWith(descendPrefix)) {
            return;
        }
        String suffix = leaf.substring(descendPrefix.length());
        // The -1 limit keeps trailing empty tokens, so the loop visits one intermediate path per
        // dot in the suffix.
        String[] tokens = suffix.split("\\.", -1);
        String accumulated = rulePath;
        for (int i = 0; i < tokens.length - 1; i++) {
            accumulated = accumulated + "." + tokens[i];
            if (covered.contains(accumulated)) {
                return;
            }
        }
        if (covered.contains(leaf)) {
            return;
        }
        if (seen.add(leaf)) {
            result.add(leaf);
        }
    }

    /**
     * Appends to output the non-empty leaf paths of root that are neither in seen nor at or under
     * a covered path, adds them to seen, and returns output. Passing the same output and seen for
     * local and remote yields their union without repeats.
     */
    private static List<String> collectLeavesExcludingCovered(
            JSONObject root, Set<String> covered, List<String> output, Set<String> seen) {
        List<String> all = new ArrayList<>();
        PathSelector.collectLeaves(root, "", all);
        for (String leaf : all) {
            if (!leaf.isEmpty() && !seen.contains(leaf) && !isCoveredBy(leaf, covered)) {
                seen.add(leaf);
                output.add(leaf);
            }
        }
        return output;
    }

    /**
     * True when the path or any prefix ending just before a dot is covered; for "a.b.c" it tests
     * "a.b.c", then "a", then "a.b". Prefixes ending at a bracket are not tested.
     */
    private static boolean isCoveredBy(String leaf, Set<String> covered) {
        if (covered.contains(leaf)) {
            return true;
        }
        int dot = leaf.indexOf('.');
        while (dot > 0) {
            if (covered.contains(leaf.substring(0, dot))) {
                return true;
            }
            dot = leaf.indexOf('.', dot + 1);
        }
        return false;
    }

    /**
     * A side absent from its snapshot reaches the strategy as null, and the result is written into
     * merged unless it is the MISSING marker.
     */
    private void applyLeafRule(MergeRule rule, String leafPath, JSONObject local, JSONObject remote, JSONObject merged) {
        Object localValue = PathSelector.get(local, leafPath);
        Object remoteValue = PathSelector.get(remote, leafPath);
        Object result = applyStrategy(rule, leafPath, localValue == PathSelector.MISSING ? null : localValue,
                remoteValue == PathSelector.MISSING ? null : remoteValue);
        if (result != PathSelector.MISSING) {
            PathSelector.set(merged, leafPath, result);
        }
    }

    /**
     * Replaces the value at rule.path with the strategy's result, then puts back any leaves
     * beneath it that earlier rules already wrote, so those rules keep precedence. Example: an
     * earlier REMOTE_FIRST rule sets stats.hp to the remote 7, and a later MAP_MAX rule on stats
     * picks the local hp 9; the saved 7 is then restored.
     */
    private void applySubtreeRule(MergeRule rule, JSONObject local, JSONObject remote, JSONObject merged,
                                   Set<String> covered) {
        String rulePath = rule.path;
        Object localTarget = PathSelector.get(local, rulePath);
        Object remoteTarget = PathSelector.get(remote, rulePath);
        if (localTarget == PathSelector.MISSING && remoteTarget == PathSelector.MISSING) {
            return; // nothing to merge
        }

        // Values are read from merged before the strategy runs, because the strategy builds its
        // result only from local and remote and would drop what earlier rules wrote.
        Map<String, Object> preservedLeaves = new LinkedHashMap<>();
        for (String coveredPath : covered) {
            if (!coveredPath.equals(rulePath) && coveredPath.startsWith(rulePath + ".")) {
                Object value = PathSelector.get(merged, coveredPath);
                if (value != PathSelector.MISSING) {
                    preservedLeaves.put(coveredPath, value);
                }
            }
        }

        Object result = applyStrategy(rule, rulePath, localTarget == PathSelector.MISSING ? null : localTarget,
                remoteTarget == PathSelector.MISSING ? null : remoteTarget);
        if (result != PathSelector.MISSING) {
            PathSelector.set(merged, rulePath, result);
            // Restore preserved leaves that are no longer the same object after the strategy ran.
            for (Map.Entry<String, Object> entry : preservedLeaves.entrySet()) {
                Object current = PathSelector.get(merged, entry.getKey());
                if (current != entry.getValue()) {
                    PathSelector.set(merged, entry.getKey(), entry.getValue());
                }
            }
        }
        // Marked even when the strategy returned MISSING, so no later rule or unmatched policy
        // touches anything under this path.
        covered.add(rulePath);
    }

    /**
     * Returns the first matching rule in list order, or null; merge uses it only to decide whether
     * an uncovered leaf counts as unmatched.
     */
    private static MergeRule findRule(List<MergeRule> rules, String leafPath) {
        for (MergeRule rule : rules) {
            if (matches(rule, leafPath)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * A wildcard "a.*" matches only direct children such as "a.x", not "a.x.y". A plain path
     * matches itself and every descendant, array elements such as "a[0].x" included.
     */
    static boolean matches(MergeRule rule, String leafPath) {
        String rulePath = rule.path;
        if (rulePath.equals(leafPath)) {
            return true;
        }
        if (rule.isWildcard()) {
            // Dropping only the "*" keeps the dot, so "a.*" gives the prefix "a.", and "a.x[0]"
            // still matches because its suffix has no dot.
            String prefix = rulePath.substring(0, rulePath.length() - 1);
            if (!leafPath.startsWith(prefix)) {
                return false;
            }
            String suffix = leafPath.substring(prefix.length());
            return !suffix.contains(".");
        }
        return leafPath.startsWith(rulePath + ".") || leafPath.startsWith(rulePath + "[");
    }

    /**
     * Turns the two side values into the merged value. Either argument may be null for an absent
     * side, and type mismatches throw MergeRuleException rather than being coerced.
     */
    private Object applyStrategy(MergeRule rule, String leafPath, Object localValue, Object remoteValue) {
        MergeStrategy strategy = rule.strategy;
        switch (strategy) {
            case MAP_MAX:
            case MAP_MIN:
            case MAP_BOOL_OR:
                return mergeMap(leafPath, strategy, localValue, remoteValue);
            case ARRAY_UNION:
                return mergeArrayUnion(leafPath, localValue, remoteValue);
            case TIMESTAMP_NEWEST_WINS:
                return mergeTimestamp(rule, localValue, remoteValue);
            case CUSTOM:
                return mergeCustom(rule, localValue, remoteValue);
            case LOCAL_FIRST:
                // Only a null side falls back to the other, so a present false, 0 or empty string
                // still wins.
                return localValue == null ? remoteValue : localValue;
            case REMOTE_FIRST:
                return remoteValue != null ? remoteValue : localValue;
            case REMOTE_FIRST_VALID:
                // Example with validMin 0 and validMax 100: remote 150 and local 80 give 80;
                // remote 150 and local 200 give 200 plus a warning; a non-numeric remote counts as
                // invalid.
                if (remoteValue != null && isValidNumber(remoteValue, rule)) {
                    return remoteValue;
                }
                if (localValue != null && isValidNumber(localValue, rule)) {
                    return localValue;
                }
                if (localValue != null) {
                    warnings.add("REMOTE_FIRST_VALID both sides invalid at " + leafPath
                            + "; keeping local value");
                }
                return localValue == null ? remoteValue : localValue;
            case MAX_NUMBER:
            case MIN_NUMBER:
                return mergeNumber(leafPath, strategy, localValue, remoteValue);
            case BOOL_OR:
            case BOOL_AND:
                return mergeBoolean(leafPath, strategy, localValue, remoteValue);
            default:
                throw new MergeRuleException("unsupported strategy " + strategy, leafPath, false);
        }
    }

    /**
     * Type checks run before the null fallbacks, so a string on either side throws even when the
     * other side is absent. Ties keep the local object, so local 5 and remote 5.0 return 5.
     */
    private static Object mergeNumber(
            String leafPath, MergeStrategy strategy, Object localValue, Object remoteValue) {
        requireNumbers(leafPath, localValue, remoteValue);
        if (localValue == null) {
            return remoteValue;
        }
        if (remoteValue == null) {
            return localValue;
        }
        double local = asDouble(localValue);
        double remote = asDouble(remoteValue);
        boolean keepLocal = strategy == MergeStrategy.MAX_NUMBER ? local >= remote : local <= remote;
        return keepLocal ? localValue : remoteValue;
    }

    /**
     * Yields a Boolean when both sides are present; with one side absent the other is returned
     * unchanged, so BOOL_AND over true and an absent side gives true.
     */
    private static Object mergeBoolean(
            String leafPath, MergeStrategy strategy, Object localValue, Object remoteValue) {
        requireBooleans(leafPath, localValue, remoteValue);
        if (localValue == null) {
            return remoteValue;
        }
        if (remoteValue == null) {
            return localValue;
        }
        boolean local = Boolean.TRUE.equals(localValue);
        boolean remote = Boolean.TRUE.equals(remoteValue);
        return strategy == MergeStrategy.BOOL_OR ? (local || remote) : (local && remote);
    }

    /**
     * Builds a fresh object over the union of keys, local keys first, and compares it entry by
     * entry. Entries must be booleans for MAP_BOOL_OR and numbers otherwise, so nested objects
     * throw. Example for MAP_MAX: local {"a":3,"b":1} and remote {"a":2,"c":4} give
     * {"a":3,"b":1,"c":4}.
     */
    private static Object mergeMap(
            String leafPath, MergeStrategy strategy, Object localValue, Object remoteValue) {
        // An absent side returns the other whole, skipping the per-entry type checks below.
        if (localValue == null) {
            return remoteValue;
        }
        if (remoteValue == null) {
            return localValue;
        }
        if (!(localValue instanceof JSONObject) || !(remoteValue instanceof JSONObject)) {
            throw new MergeRuleException(strategy + " requires object values on both sides",
                    leafPath, false);
        }
        JSONObject localMap = (JSONObject) localValue;
        JSONObject remoteMap = (JSONObject) remoteValue;
        Json.Obj merged = Json.object();
        Set<String> keys = new LinkedHashSet<>();
        for (Iterator<String> it = localMap.keys(); it.hasNext();) {
            keys.add(it.next());
        }
        for (Iterator<String> it = remoteMap.keys(); it.hasNext();) {
            keys.add(it.next());
        }
        for (String key : keys) {
            // isNull() is true for an absent key and for a JSON null, so both are treated as null.
            Object localEntry = localMap.isNull(key) ? null : localMap.opt(key);
            Object remoteEntry = remoteMap.isNull(key) ? null : remoteMap.opt(key);
            String childPath = leafPath + "." + key;
            if (strategy == MergeStrategy.MAP_BOOL_OR) {
                requireBooleans(childPath, localEntry, remoteEntry);
                if (localEntry == null) {
                    merged.put(key, remoteEntry);
                } else if (remoteEntry == null) {
                    merged.put(key, localEntry);
                } else {
                    merged.put(key, Boolean.TRUE.equals(localEntry) || Boolean.TRUE.equals(remoteEntry));
                }
                continue;
            }
            requireNumbers(childPath, localEntry, remoteEntry);
            if (localEntry == null) {
                merged.put(key, remoteEntry);
            } else if (remoteEntry == null) {
                merged.put(key, localEntry);
            } else {
                double localVal = asDouble(localEntry);
                double remoteVal = asDouble(remoteEntry);
                // Ties keep the local entry, as in mergeNumber.
                boolean keepLocal = strategy == MergeStrategy.MAP_MAX ? localVal >= remoteVal : localVal <= remoteVal;
                merged.put(key, keepLocal ? localEntry : remoteEntry);
            }
        }
        return merged;
    }

    /**
     * Concatenates scalar elements, local first, keeping only the first occurrence of each value,
     * so duplicates inside one array are dropped too. Example: local [1,"a"] and remote
     * [1.0,"b","a"] give [1,"a","b"].
     */
    private static Object mergeArrayUnion(String leafPath, Object localValue, Object remoteValue) {
        if (localValue == null) {
            return remoteValue;
        }
        if (remoteValue == null) {
            return localValue;
        }
        if (!(localValue instanceof JSONArray) || !(remoteValue instanceof JSONArray)) {
            throw new MergeRuleException("ARRAY_UNION requires array values on both sides",
                    leafPath, false);
        }
        JSONArray localArray = (JSONArray) localValue;
        JSONArray remoteArray = (JSONArray) remoteValue;
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        appendScalars(leafPath, localArray, out, seen);
        appendScalars(leafPath, remoteArray, out, seen);
        return out;
    }

    private static void appendScalars(String leafPath, JSONArray source, JSONArray target, Set<String> seen) {
        for (int i = 0; i < source.length(); i++) {
            Object value = source.opt(i);
            if (value instanceof JSONObject || value instanceof JSONArray) {
                throw new MergeRuleException("ARRAY_UNION only supports scalar arrays; use CUSTOM for object arrays",
                        leafPath, false);
            }
            // Numbers are keyed by their stripped decimal form, so 1, 1.0 and 1.00 share "num#1".
            // Other values are keyed by their text plus class name, so the string "1" stays
            // distinct from the number 1, and true stays distinct from "true".
            String key = value instanceof Number
                    ? "num#" + new BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
                    : String.valueOf(value) + "#" + (value == null ? "null" : value.getClass().getSimpleName());
            if (seen.add(key)) {
                Json.arrayPut(target, value);
            }
        }
    }

    /**
     * Chooses one whole side by comparing the timeField read inside each value; a tie, or two
     * unreadable stamps, keeps local. Example: a local stamp of "100" against a remote 250 picks
     * remote.
     */
    private static Object mergeTimestamp(MergeRule rule, Object localValue, Object remoteValue) {
        if (localValue == null) {
            return remoteValue;
        }
        if (remoteValue == null) {
            return localValue;
        }
        long localTs = timestampOf(localValue, rule.timeField);
        long remoteTs = timestampOf(remoteValue, rule.timeField);
        return remoteTs > localTs ? remoteValue : localValue;
    }

    /**
     * Numbers are truncated to long, and strings must parse as a plain integer; anything else,
     * including "12.5", counts as 0 and so loses to any positive stamp.
     */
    private static long timestampOf(Object value, String field) {
        Object ts = PathSelector.get(value, field);
        if (ts == PathSelector.MISSING || ts == null) {
            return 0;
        }
        if (ts instanceof Number) {
            return ((Number) ts).longValue();
        }
        if (ts instanceof String) {
            try {
                return Long.parseLong((String) ts);
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Sends each side to the callback as text, which is JSON for objects and arrays and null for
     * an absent side, and requires an object or array back. No callback, a thrown exception, or a
     * scalar, blank or unparsable reply all end in MergeRuleException at rule.path.
     */
    private Object mergeCustom(MergeRule rule, Object localValue, Object remoteValue) {
        if (customCallback == null) {
            throw new MergeRuleException("CUSTOM rule requires MergeCallback", rule.path, false);
        }
        String localJson = localValue == null ? null : String.valueOf(localValue);
        String remoteJson = remoteValue == null ? null : String.valueOf(remoteValue);
        String result;
        try {
            result = customCallback.onMerge(rule.path, localJson, remoteJson);
        } catch (RuntimeException e) {
            throw new MergeRuleException("CUSTOM callback threw: " + e.getMessage(), rule.path, false);
        }
        if (result == null || result.trim().isEmpty()) {
            throw new MergeRuleException("CUSTOM callback returned empty JSON", rule.path, false);
        }
        try {
            String trimmed = result.trim();
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed);
            }
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
        } catch (Exception ignored) {
            // Fall through to the merge-rule-specific validation error below.
        }
        throw new MergeRuleException("CUSTOM callback returned invalid JSON", rule.path, false);
    }

    /**
     * Only Number instances qualify. Both bounds are inclusive, and either may be null to leave
     * that side open, so with validMin 0 the value 0 passes and -0.5 fails.
     */
    private boolean isValidNumber(Object value, MergeRule rule) {
        if (!(value instanceof Number)) {
            return false;
        }
        double number = asDouble(value);
        if (rule.validMin != null && number < rule.validMin) {
            return false;
        }
        return rule.validMax == null || !(number > rule.validMax);
    }

    /**
     * Null is allowed on either side because it stands for an absent value.
     */
    private static void requireNumbers(String leafPath, Object localValue, Object remoteValue) {
        if (localValue != null && !(localValue instanceof Number)) {
            throw new MergeRuleException("number strategy requires numeric values", leafPath, false);
        }
        if (remoteValue != null && !(remoteValue instanceof Number)) {
            throw new MergeRuleException("number strategy requires numeric values", leafPath, false);
        }
    }

    private static void requireBooleans(String leafPath, Object localValue, Object remoteValue) {
        if (localValue != null && !(localValue instanceof Boolean)) {
            throw new MergeRuleException("boolean strategy requires boolean values", leafPath, false);
        }
        if (remoteValue != null && !(remoteValue instanceof Boolean)) {
            throw new MergeRuleException("boolean strategy requires boolean values", leafPath, false);
        }
    }

    private static double asDouble(Object value) {
        return ((Number) value).doubleValue();
    }

    /**
     * A null or blank snapshot becomes an empty object and so contributes no leaves. Text that is
     * not a JSON object, a JSON array included, throws with an empty path.
     */
    private static JSONObject parseObject(String json, String label) {
        if (json == null || json.trim().isEmpty()) {
            return Json.object();
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new MergeRuleException(label + " snapshot is not a valid JSON object");
        }
    }

    /**
     * Joins with bare commas, the separator that MergeRuleException.unmatchedFields splits on.
     */
    private static String joinPaths(List<String> paths) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(paths.get(i));
        }
        return builder.toString();
    }
}
