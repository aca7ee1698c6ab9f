/*
 * Turns merge-rules JSON text into an immutable ParsedRules holding ordered MergeRule objects and
 * an UnmatchedPolicy, stopping with MergeRuleException at the first problem. parse reads the
 * optional policy, then walks the rules array, checking each entry's path via isValidPath, its
 * strategy, the fields that strategy needs, its numeric bounds and path uniqueness. Accepted rules
 * are then sorted exact-before-wildcard and longest-first before being wrapped.
 */
package com.privebex.sdk.cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses and strictly validates the merge-rules document.
 * Produces rules sorted most-specific-first so exact paths are matched before
 * their wildcards. Rejects unknown strategies and malformed paths (fail-fast:
 * a single invalid rule fails the whole document).
 */
public final class MergeRulesParser {

    private MergeRulesParser() { }

    /** The parsed rules document: the validated rules plus the unmatched-leaf policy. */
    public static final class ParsedRules {
        public final List<MergeRule> rules;       // immutable, most-specific first
        public final UnmatchedPolicy unmatchedPolicy;

        ParsedRules(List<MergeRule> rules, UnmatchedPolicy unmatchedPolicy) {
            // The wrapped list is the parser's own local list, which it keeps no other reference
            // to, so the sorted order cannot change afterwards.
            this.rules = Collections.unmodifiableList(rules);
            this.unmatchedPolicy = unmatchedPolicy;
        }
    }

    /** Default unmatched-leaf policy name. */
    public static final String DEFAULT_UNMATCHED_POLICY = "ERROR_ON_UNMATCHED";

    public static ParsedRules parse(String jsonText) {
        if (jsonText == null || jsonText.trim().isEmpty()) {
            throw new MergeRuleException("merge rules file is empty");
        }
        JSONObject root;
        try {
            // Any parse error, including text whose top level is an array, gets this one message
            // and the cause is not attached.
            root = new JSONObject(jsonText);
        } catch (Exception ex) {
            throw new MergeRuleException("merge rules is not a valid JSON object");
        }
        // An absent key falls back to ERROR_ON_UNMATCHED; valueOf is case-sensitive, so
        // "local_first" is rejected rather than mapped.
        String unmatchedStr = root.optString("unmatchedPolicy", DEFAULT_UNMATCHED_POLICY);
        UnmatchedPolicy unmatchedPolicy;
        try {
            unmatchedPolicy = UnmatchedPolicy.valueOf(unmatchedStr);
        } catch (IllegalArgumentException ex) {
            throw new MergeRuleException("unknown unmatchedPolicy: " + unmatchedStr);
        }
        // optJSONArray yields null both for a missing key and for a non-array value; an empty
        // array passes and gives an empty rule list.
        JSONArray rulesArray = root.optJSONArray("rules");
        if (rulesArray == null) {
            throw new MergeRuleException("merge rules must contain a rules array");
        }
        List<MergeRule> rules = new ArrayList<MergeRule>();
        Set<String> seenPaths = new HashSet<String>();
        for (int i = 0; i < rulesArray.length(); i++) {
            JSONObject obj = rulesArray.optJSONObject(i);
            if (obj == null) {
                throw new MergeRuleException("rules[" + i + "] is not an object");
            }
            String path = obj.optString("path", "").trim();
            if (path.isEmpty()) {
                throw new MergeRuleException("rules[" + i + "] path is empty");
            }
            if (!isValidPath(path)) {
                throw new MergeRuleException("rules[" + i + "] path is invalid: " + path);
            }
            MergeStrategy strategy;
            try {
                // A missing strategy becomes the empty string, which valueOf rejects, so it is
                // reported as an unknown strategy like any misspelling.
                strategy = MergeStrategy.valueOf(obj.optString("strategy", ""));
            } catch (IllegalArgumentException ex) {
                throw new MergeRuleException("rules[" + i + "] unknown strategy: " + obj.optString("strategy"));
            }
            if (strategy == MergeStrategy.TIMESTAMP_NEWEST_WINS && obj.optString("timeField", "").isEmpty()) {
                throw new MergeRuleException("rules[" + i + "] TIMESTAMP_NEWEST_WINS requires timeField");
            }
            // Only the presence of the key is checked here; an empty valid object passes and
            // leaves both bounds null.
            if (strategy == MergeStrategy.REMOTE_FIRST_VALID && !obj.has("valid")) {
                throw new MergeRuleException("rules[" + i + "] REMOTE_FIRST_VALID requires valid constraints");
            }
            Double min = null;
            Double max = null;
            if (obj.has("valid")) {
                JSONObject valid = obj.optJSONObject("valid");
                if (valid == null) {
                    throw new MergeRuleException("rules[" + i + "] valid must be an object");
                }
                // A bound that is present but not a number fails the parse.
                if (valid.has("min")) {
                    // optDouble alone would coerce a string such as "5" to 5.0, so this instanceof
                    // check is what requires a real JSON number.
                    if (!(valid.opt("min") instanceof Number)) {
                        throw new MergeRuleException("rules[" + i + "] valid.min must be a number");
                    }
                    min = valid.optDouble("min");
                }
                if (valid.has("max")) {
                    if (!(valid.opt("max") instanceof Number)) {
                        throw new MergeRuleException("rules[" + i + "] valid.max must be a number");
                    }
                    max = valid.optDouble("max");
                }
            }
            // A null bound means no limit on that side; timeField is null when absent and is kept
            // even for strategies that do not use it.
            MergeRule rule = new MergeRule(path, strategy, min, max, obj.optString("timeField", null));
            // Reject duplicate rule paths.
            if (!seenPaths.add(path)) {
                // Matching is on the exact trimmed text, so "a.b" and "a.*" are separate rules;
                // the check runs only after the entry passed every other validation.
                throw new MergeRuleException("duplicate rule path: " + path);
            }
            rules.add(rule);
        }
        // Most-specific first: exact before wildcard,
        // then by segment count, then by path length.
        rules.sort(new Comparator<MergeRule>() {
            // Example: "a.b.c" sorts before "a.b" (3 segments against 2), and "items.name" before
            // "items.id" (same segments, 10 characters against 8). List.sort is stable, so rules
            // tying on all three keys keep their document order.
            @Override public int compare(MergeRule a, MergeRule b) {
                boolean aw = a.isWildcard();
                boolean bw = b.isWildcard();
                if (aw != bw) {
                    return aw ? 1 : -1; // exact before wildcard
                }
                int aSegs = a.path.split("\\.").length;
                int bSegs = b.path.split("\\.").length;
                if (aSegs != bSegs) {
                    return bSegs - aSegs; // more segments first
                }
                return Integer.compare(b.path.length(), a.path.length());
            }
        });
        return new ParsedRules(rules, unmatchedPolicy);
    }

    /**
     * Accepts dot-separated segments that are either "*" or a name of letters, digits, underscore
     * or hyphen followed by zero or more [N] indexes; "rewards[0][1]" and "a.*.b" pass, while
     * "a[x]", "a[0]b", "[0]" and "a..b" fail.
     */
    private static boolean isValidPath(String path) {
        // These checks come before splitting because String.split drops trailing empty strings, so
        // "a." would otherwise split to just "a" and pass.
        if (path.startsWith(".") || path.endsWith(".") || path.contains("..")) {
            return false;
        }
        for (String segment : path.split("\\.")) {
            if (segment.isEmpty()) {
                return false;
            }
            if ("*".equals(segment)) {
                continue; // a single-level wildcard
            }
            // optional trailing [N] index, e.g. rewards[0]
            String name = segment;
            int bracket = segment.indexOf('[');
            if (bracket >= 0) {
                name = segment.substring(0, bracket);
                String indexPart = segment.substring(bracket);
                if (!indexPart.matches("(\\[\\d+\\])+")) {
                    return false;
                }
            }
            if (name.isEmpty() || !name.matches("[A-Za-z0-9_\\-]+")) {
                return false;
            }
        }
        return true;
    }
}
