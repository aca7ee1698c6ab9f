/*
 * Declares the asynchronous business back-end operations, each reporting its outcome through a
 * single Callback that receives a BusinessResult. Login, session refresh, code redemption,
 * purchase verification and legal documents are plain operations; the order and recovery
 * operations sit beside default capability flags.
 */
package com.privebex.sdk.common;

public interface BusinessGateway {
    interface Callback {
        void onResult(BusinessResult result);
    }

    void loginWithGoogle(
        String idToken,
        String nonce,
        String displayName,
        boolean termsAccepted,
        Callback callback);

    void refreshSession(String sessionToken, Callback callback);

    void redeemCode(String redeemCode, Callback callback);

    void verifyPurchase(PurchaseRequest request, Callback callback);

    void loadLegalDocuments(String locale, Callback callback);

    /** Targets a connectivity probe may use; none by default. */
    default ConnectivityProbeTargets connectivityProbeTargets() {
        return ConnectivityProbeTargets.none();
    }

    /**
     * The three capability flags default to false, so an implementation that does not override
     * them advertises none of these features, though it must still implement every abstract method
     * below.
     */
    default boolean supportsRecoveryPipeline() {
        return false;
    }

    default boolean supportsCreateThenSubmit() {
        return false;
    }

    default boolean supportsOrderQuery() {
        return false;
    }

    void createOrder(String productId, String productKind, Callback callback);

    void submitPurchase(
        String orderId,
        String productId,
        String googlePurchaseToken,
        String googleOrderId,
        Callback callback);

    void queryOrder(String orderId, Callback callback);

    void recoverPurchase(PurchaseRequest request, Callback callback);
}
