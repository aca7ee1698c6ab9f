/*
 * Checks MergeEngine directly on JSON strings. Each case parses a rule document or builds rules by
 * hand, merges a local and a remote document, and compares the serialized result. The helper gives
 * the engine a callback that returns its last argument, the remote side.
 */
package com.privebex.sdk.cloud;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Merge rule cases run on the engine directly. */
@RunWith(RobolectricTestRunner.class)
public class MergeEngineTest {

    private static String merge(String local, String remote, String rules) {
        return new MergeEngine((path, l, r) -> r).merge(local, remote, MergeRulesParser.parse(rules));
    }

    @Test
    public void strategiesKeepDistinctLargeIdsAndTreatANullMapEntryAsAbsent() {
        // 9007199254740993 is 2^53+1, so parsed as doubles the two ids would collapse into one;
        // the expected ARRAY_UNION keeps both, local first. MAP_MAX gives a=max(1,2)=2 and b=3,
        // because the local null counts as absent.
        assertEquals("{\"ids\":[9007199254740993,9007199254740992],\"best\":{\"a\":2,\"b\":3}}", merge(
                "{\"ids\":[9007199254740993],\"best\":{\"a\":1,\"b\":null}}",
                "{\"ids\":[9007199254740992],\"best\":{\"a\":2,\"b\":3}}",
                "{\"rules\":[{\"path\":\"ids\",\"strategy\":\"ARRAY_UNION\"},{\"path\":\"best\",\"strategy\":\"MAP_MAX\"}]}"));
    }

    @Test
    public void pathsIntoArraysOfArraysReachTheInnerElement() {
        // With no rules and REMOTE_FIRST for unmatched paths, the leaf grid[0][0].v takes the
        // remote 2.
        assertEquals("{\"grid\":[[{\"v\":2}]]}", merge("{\"grid\":[[{\"v\":1}]]}", "{\"grid\":[[{\"v\":2}]]}",
                "{\"unmatchedPolicy\":\"REMOTE_FIRST\",\"rules\":[]}"));
        // A rule on an array of objects also owns the leaves inside its elements.
        assertEquals("{\"items\":[{\"id\":2}]}", merge("{\"items\":[{\"id\":1}]}", "{\"items\":[{\"id\":2}]}",
                "{\"rules\":[{\"path\":\"items\",\"strategy\":\"CUSTOM\"}]}"));
    }

    @Test
    public void aLaterRuleBeneathAnEarlierRulesPathKeepsTheEarlierResult() {
        MergeRulesParser.ParsedRules rules = new MergeRulesParser.ParsedRules(Arrays.asList(
                new MergeRule("stats", MergeStrategy.MAP_MAX, null, null, null),
                new MergeRule("stats.hp", MergeStrategy.REMOTE_FIRST, null, null, null)), UnmatchedPolicy.ERROR_ON_UNMATCHED);
        // MAP_MAX on stats gives hp=max(9,4)=9, while REMOTE_FIRST on stats.hp would give 4. The
        // expected 9 shows that the later rule does not override the earlier one. The engine gets
        // a null callback because no rule here is CUSTOM.
        assertEquals("{\"stats\":{\"hp\":9}}", new MergeEngine(null).merge("{\"stats\":{\"hp\":9}}", "{\"stats\":{\"hp\":4}}", rules));
    }
}
