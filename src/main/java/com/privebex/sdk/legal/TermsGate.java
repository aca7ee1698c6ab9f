/*
 * Maps a bundle, the stored consent id and two caller flags to one of four decisions, with no side
 * effects. evaluate checks in a fixed order: first emptiness, then a consent match, then whether
 * the user must be asked.
 */
package com.privebex.sdk.legal;

/**
 * 协议同意判定纯函数：根据套件、已同意版本与调用方参数给出无副作用的判定结果。
 */
public final class TermsGate {

    public enum Decision {
        /** 已同意或无文档且允许放行，可直接进入后续链路。 */
        PROCEED,
        /** 不要求勾选且非交互：视为隐式同意。 */
        IMPLICIT_CONSENT,
        /** 要求勾选或允许交互：等待用户确认。 */
        WAITING_ACCEPTANCE,
        /** 没有法务文档且不允许无文档放行：阻断。 */
        BLOCKED_NO_LEGAL_DOCUMENT
    }

    /**
     * @param bundle 当前套件
     * @param consentedSetId 已同意的 policySetId
     * @param interactive 是否等待用户确认
     * @param allowWithoutDocuments 套件无文档时是否直接放行
     */
    public static Decision evaluate(LegalBundle bundle,
                                    String consentedSetId,
                                    boolean interactive,
                                    boolean allowWithoutDocuments) {
        if (bundle.isEmpty()) {
            return allowWithoutDocuments ? Decision.PROCEED : Decision.BLOCKED_NO_LEGAL_DOCUMENT;
        }
        // An empty policySetId never matches, so a bundle without an id is never treated as
        // already consented. Example: bundle id v3, stored v2, non-interactive and no checkbox
        // gives IMPLICIT_CONSENT.
        if (isConsented(bundle.policySetId, consentedSetId)) {
            return Decision.PROCEED;
        }
        if (interactive || bundle.requireCheckbox) {
            return Decision.WAITING_ACCEPTANCE;
        }
        return Decision.IMPLICIT_CONSENT;
    }

    /** policySetId 非空且与已同意版本一致。 */
    public static boolean isConsented(String bundlePolicySetId, String consentedSetId) {
        return bundlePolicySetId != null && !bundlePolicySetId.isEmpty()
                && bundlePolicySetId.equals(consentedSetId);
    }

    /** 服务端拒绝后是否清除本地同意状态。 */
    public static boolean shouldClearConsentOnServerRejection() {
        return true;
    }
}
