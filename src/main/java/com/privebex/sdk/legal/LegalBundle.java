/*
 * Holds one legal document set as an immutable value: its id, the checkbox flag and the raw
 * documents array. Two factory methods build it from differently shaped JSON and fall back to an
 * empty bundle on missing input. The constructor replaces a null id or null array with empty
 * values, so isEmpty, documentCount and toPayloadJson never see null.
 */
package com.privebex.sdk.legal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协议套件（法务文档原文）。
 *
 * SDK 不解析原文内容。本对象用于：
 * 1. {@link #policySetId} 与已同意版本比对；
 * 2. 生成交给调用方的 payload（{@link #toPayloadJson()}）；
 * 3. {@link TermsGate} 根据 {@code requireCheckbox} 决定直接放行还是等待用户确认。
 */
public final class LegalBundle {

    /** 协议版本标识；为 null 时置为空串。 */
    public final String policySetId;
    /** 是否要求用户主动勾选同意。 */
    public final boolean requireCheckbox;
    /** 法务文档数组，原样透传，SDK 不解析内容。 */
    public final JSONArray documents;

    public LegalBundle(String policySetId, boolean requireCheckbox, JSONArray documents) {
        this.policySetId = policySetId == null ? "" : policySetId;
        this.requireCheckbox = requireCheckbox;
        // The array is stored as given, not copied, so later changes to the caller's array show up
        // in documentCount and the payload.
        this.documents = documents == null ? new JSONArray() : documents;
    }

    public int documentCount() {
        return documents.length();
    }

    /** 没有任何文档。 */
    public boolean isEmpty() {
        return documents.length() == 0;
    }

    /** payload：{policySetId, requireCheckbox, documents:[]}。 */
    public String toPayloadJson() {
        try {
            return new JSONObject()
                    .put("policySetId", policySetId)
                    .put("requireCheckbox", requireCheckbox)
                    .put("documents", documents)
                    .toString();
        } catch (JSONException e) {
            // A failure returns an empty object instead of throwing, so callers always get
            // parseable JSON.
            return "{}";
        }
    }

    /** 解析 Game Center 返回的 snake_case 字段。 */
    public static LegalBundle fromGameCenter(JSONObject data) {
        if (data == null) return new LegalBundle("", false, new JSONArray());
        return new LegalBundle(
                data.optString("policy_set_id", ""),
                data.optBoolean("require_checkbox", false),
                data.optJSONArray("documents"));
    }

    /** 解析 ok:true 的 adapter 结果；camelCase 字段优先，回退到 snake_case。 */
    public static LegalBundle fromAdapterResult(JSONObject result) {
        // A result whose ok is missing or false becomes an empty bundle, which TermsGate then
        // handles as a set with no documents.
        if (result == null || !result.optBoolean("ok", false)) {
            return new LegalBundle("", false, new JSONArray());
        }
        // A camelCase key that is present wins even when its value is an empty string; the
        // snake_case value is read only when the camelCase key is absent.
        return new LegalBundle(
                result.optString("policySetId", result.optString("policy_set_id", "")),
                result.optBoolean("requireCheckbox", result.optBoolean("require_checkbox", false)),
                result.optJSONArray("documents"));
    }
}
