/*
 * Fetches a legal document set through the gateway and delivers it to a listener on the main
 * thread. After the gateway answers, load switches threads and only then inspects the result. A
 * successful result goes through parseBundle, which accepts either a documents array or separate
 * terms and privacy objects, flattening the latter and deriving an id when none is given. A
 * failure reaches the listener with a null bundle and the gateway's error details.
 */
package com.privebex.sdk.legal;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协议套件拉取仓储：委托网关拉取文档。
 *
 * SDK 不解析文档内容；套件作为 {@link LegalBundle} 原样交给监听方。
 * 结果统一交回主线程。
 */
public final class LegalRepository {

    public interface Listener {
        /** bundle 为 null 表示拉取失败；errorCode/retryable/httpStatus 透传给调用方。 */
        void onLoaded(LegalBundle bundle, String errorCode, boolean retryable, int httpStatus);
    }

    private final BusinessGateway gateway;

    public LegalRepository(BusinessGateway gateway) {
        this.gateway = gateway;
    }

    public void load(String locale, Listener listener) {
        gateway.loadLegalDocuments(locale, new BusinessGateway.Callback() {
            @Override
            public void onResult(final BusinessResult result) {
                // Both branches run inside this posted task, so onLoaded is always called on the
                // main thread, whatever thread the gateway calls back on.
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.ok) {
                            listener.onLoaded(parseBundle(result.data), "", false, result.httpStatus);
                        } else {
                            // A null result gets its own error code and is reported as not
                            // retryable, with HTTP status 0.
                            String code = result == null ? "RESPONSE_INVALID" : result.errorCode;
                            SdkLogger.w("legal bundle fetch failed: " + code);
                            listener.onLoaded(null, code,
                                    result != null && result.retryable,
                                    result != null ? result.httpStatus : 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * 统一两种响应形状：
     * - {policySetId, requireCheckbox, documents[]}
     * - {terms_of_service:{title, raw_text, blocks[]}, privacy_policy:{...}}
     * 后者会被扁平化为 documents 数组(id=terms/privacy)，缺少 policySetId 时由内容派生。
     */
    private static LegalBundle parseBundle(JSONObject data) {
        if (data == null) return new LegalBundle("", false, new JSONArray());

        String policySetId = data.optString("policySetId", data.optString("policy_set_id", ""));
        boolean requireCheckbox = data.optBoolean("requireCheckbox", data.optBoolean("require_checkbox", false));
        JSONArray documents = data.optJSONArray("documents");

        // Flattening happens only when there is no non-empty documents array, so a response
        // carrying both shapes keeps its array and ignores the separate objects.
        if ((documents == null || documents.length() == 0)
                && (data.has("terms_of_service") || data.has("privacy_policy"))) {
            documents = flattenFlatLegalDocs(data);
            // A supplied id is kept, and only an empty one is derived from the flattened content,
            // so identical text yields the same id on every fetch.
            if (policySetId.isEmpty()) policySetId = derivePolicySetId(documents);
        }
        return new LegalBundle(policySetId, requireCheckbox, documents);
    }

    private static JSONArray flattenFlatLegalDocs(JSONObject data) {
        JSONArray documents = new JSONArray();
        // Terms are appended before privacy, and derivePolicySetId reads them in this order, so
        // swapping the two changes the derived id.
        appendFlatDoc(documents, data.optJSONObject("terms_of_service"), "terms", "terms_of_service", "Terms of Service");
        appendFlatDoc(documents, data.optJSONObject("privacy_policy"), "privacy", "privacy_policy", "Privacy Policy");
        return documents;
    }

    private static void appendFlatDoc(JSONArray documents, JSONObject doc, String id, String type, String defaultTitle) {
        if (doc == null) return;
        JSONObject out = new JSONObject();
        try {
            out.put("id", id);
            out.put("type", type);
            // Example: a terms object with no title and raw_text abc becomes id terms, type
            // terms_of_service, title Terms of Service, empty updated_at and raw_text abc, with no
            // blocks key.
            out.put("title", doc.optString("title", defaultTitle));
            out.put("updated_at", doc.optString("updated_at", ""));
            String rawText = doc.optString("raw_text", "");
            if (!rawText.isEmpty()) out.put("raw_text", rawText);
            JSONArray blocks = doc.optJSONArray("blocks");
            if (blocks != null) out.put("blocks", blocks);
        } catch (JSONException e) {
            SdkLogger.w("legal flat document normalization failed: " + e.getMessage());
            // Returning here skips the append below, so a document that fails to normalize is
            // dropped instead of being added half-filled.
            return;
        }
        documents.put(out);
    }

    private static String derivePolicySetId(JSONArray documents) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < documents.length(); i++) {
            JSONObject doc = documents.optJSONObject(i);
            if (doc == null) continue;
            // Each document contributes its type, a separator, its raw text and its blocks
            // serialized as JSON; entries that are not objects are skipped.
            builder.append(doc.optString("type", "")).append('|');
            builder.append(doc.optString("raw_text", ""));
            JSONArray blocks = doc.optJSONArray("blocks");
            if (blocks != null) builder.append(blocks.toString());
        }
        // The id is the hex form of the 32-bit String hash, so a change to any text or blocks
        // normally gives a new id that the stored consent no longer matches.
        return "policy-" + Integer.toHexString(builder.toString().hashCode());
    }
}
