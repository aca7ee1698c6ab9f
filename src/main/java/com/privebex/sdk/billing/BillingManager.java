/*
 * Wraps one Play Billing client for INAPP products. initialize connects and reports readiness,
 * queryProducts fetches and caches product details, launchPurchase opens the purchase flow, and
 * finalizePurchase consumes or acknowledges a token. Readiness, purchase updates and finalization
 * results go to every registered Listener, while query methods answer their own callbacks.
 * isReady, which needs the volatile connectionReady flag, gates every query and finalization; when
 * it is false they answer at once with an empty list or a failure. The outcome of a launched
 * purchase arrives through the client's PurchasesUpdatedListener, not through launchPurchase's
 * return value.
 */
package com.privebex.sdk.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.privebex.sdk.core.SdkLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingManager {
    public interface Listener {
        /**
         * errorCode is "" when available and "BILLING_UNAVAILABLE" when setup fails.
         */
        void onBillingReady(boolean available, String errorCode);

        /**
         * Called with the purchases of an OK update, or with an empty list when the user cancels
         * the flow.
         */
        void onPurchasesObserved(List<Purchase> purchases);

        /**
         * responseCode is -1 with success false when the client was not ready and nothing was sent
         * to Play.
         */
        void onPurchaseOperationResult(String purchaseToken, boolean consume, int responseCode, boolean success);
    }

    public interface ProductDetailsCallback {
        /**
         * Same error convention as the listener: "" on OK, otherwise "BILLING_UNAVAILABLE" with an
         * empty list.
         */
        void onResult(List<ProductDetails> details, String errorCode);
    }

    public interface ProductDetailsNotNeeded {
        void onResult(List<Purchase> purchases, String errorCode);
    }

    private final Context applicationContext;

    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop iterates over
     * its snapshot.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private final BillingClient billingClient;

    /**
     * Holds at most one ProductDetails per productId, filled only by successful queryProducts
     * responses and read by findDetails.
     */
    private final List<ProductDetails> productDetailsCache = new CopyOnWriteArrayList<ProductDetails>();

    /**
     * Volatile so a value written in a billing callback is visible to callers on other threads.
     */
    private volatile boolean connectionReady;

    public BillingManager(Context applicationContext) {
        this.applicationContext = applicationContext;
        this.billingClient = BillingClient.newBuilder(applicationContext)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // Every purchase-flow result, including cancellations and errors, is
                        // routed through notifyPurchases.
                        notifyPurchases(billingResult, purchases);
                    }
                })
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                )
                .build();
    }

    public void addListener(Listener listener) {
        // addIfAbsent keeps one registration per listener, so repeated calls do not double
        // notifications.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void initialize() {
        // Already connected: listeners are told at once and no new connection is started.
        if (connectionReady) {
            notifyReady(true, "");
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                int code = result.getResponseCode();
                // Any non-OK setup code leaves the flag false; the numeric code is only logged and
                // listeners see BILLING_UNAVAILABLE.
                connectionReady = code == BillingClient.BillingResponseCode.OK;
                if (connectionReady) {
                    SdkLogger.i("billing connected");
                    notifyReady(true, "");
                } else {
                    SdkLogger.w("billing setup failed: " + code);
                    notifyReady(false, "BILLING_UNAVAILABLE");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Listeners are not told; isReady turns false and the next initialize call starts
                // a fresh connection.
                connectionReady = false;
                SdkLogger.w("billing service disconnected");
            }
        });
    }

    public boolean isReady() {
        return connectionReady && billingClient.isReady();
    }

    public void queryProducts(List<String> productIds, ProductDetailsCallback callback) {
        // Answers synchronously when not ready; otherwise the callback fires later from the
        // billing response.
        if (!isReady()) {
            callback.onResult(Collections.<ProductDetails>emptyList(), "BILLING_UNAVAILABLE");
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        for (String productId : productIds) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryResult) {
                        // A null result and a null list both become an empty list, so the count
                        // and the cache loop below still work.
                        List<ProductDetails> detailList = queryResult == null
                                ? Collections.<ProductDetails>emptyList()
                                : queryResult.getProductDetailsList();
                        if (detailList == null) {
                            detailList = Collections.emptyList();
                        }
                        int requested = productIds == null ? 0 : productIds.size();
                        // Products the client could not fetch are only counted in the log line;
                        // the callback is not told about them.
                        int unfetched = queryResult == null || queryResult.getUnfetchedProductList() == null
                                ? 0 : queryResult.getUnfetchedProductList().size();
                        SdkLogger.i("billing product details response: responseCode=" + billingResult.getResponseCode()
                                + ", debugMessage=" + billingResult.getDebugMessage()
                                + ", requestedCount=" + requested
                                + ", returnedCount=" + detailList.size()
                                + ", unfetchedCount=" + unfetched);
                        // On OK the cache is updated and the full returned list is passed on, even
                        // if some requested ids are missing from it.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // 按 productId 替换缓存中的旧详情
                            for (ProductDetails details : detailList) {
                                // Removes the cached entry with the same id before appending, e.g.
                                // cache [A1, B1] with response [B2] becomes [A1, B2]; breaking
                                // after one removal is enough because each id has at most one
                                // entry.
                                for (ProductDetails cached : productDetailsCache) {
                                    if (cached.getProductId().equals(details.getProductId())) {
                                        productDetailsCache.remove(cached);
                                        break;
                                    }
                                }
                                productDetailsCache.add(details);
                            }
                            callback.onResult(detailList, "");
                        } else {
                            // A non-OK response leaves the cache untouched.
                            callback.onResult(Collections.<ProductDetails>emptyList(), "BILLING_UNAVAILABLE");
                        }
                    }
                }
        );
    }

    public int launchPurchase(Activity activity, ProductDetails details, String offerToken) {
        return launchPurchase(activity, details, offerToken, null);
    }

    public int launchPurchase(Activity activity, ProductDetails details, String offerToken, String obfuscatedAccountId) {
        BillingFlowParams.ProductDetailsParams.Builder paramBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
        // A null or empty offer token is not set on the params.
        if (offerToken != null && !offerToken.isEmpty()) {
            paramBuilder.setOfferToken(offerToken);
        }
        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(paramBuilder.build()));
        if (obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty()) {
            flowBuilder.setObfuscatedAccountId(obfuscatedAccountId);
        }
        BillingFlowParams flowParams = flowBuilder.build();
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        // Only the launch status is returned; the purchase result comes later through
        // notifyPurchases.
        return result.getResponseCode();
    }

    /**
     * Returns null for an id that no successful queryProducts response has returned.
     */
    public ProductDetails findDetails(String productId) {
        for (ProductDetails details : productDetailsCache) {
            if (details.getProductId().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    public void finalizePurchase(final String purchaseToken, boolean isConsumable) {
        // Not ready: listeners get an immediate failure with responseCode -1 and nothing is sent
        // to Play.
        if (!isReady()) {
            notifyOperation(purchaseToken, isConsumable, -1, false);
            return;
        }
        // Consumables are consumed and everything else is acknowledged; both paths report through
        // notifyOperation, with success true only for an OK response.
        if (isConsumable) {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String token) {
                    // Reports the token returned in the consume response rather than the captured
                    // one.
                    notifyOperation(
                            token,
                            true,
                            billingResult.getResponseCode(),
                            billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    );
                }
            });
        } else {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken).build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    notifyOperation(
                            purchaseToken,
                            false,
                            billingResult.getResponseCode(),
                            billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    );
                }
            });
        }
    }

    public void queryPurchases(final ProductDetailsNotNeeded callback) {
        // Same not-ready short cut as queryProducts; only INAPP purchases are queried.
        if (!isReady()) {
            callback.onResult(Collections.<Purchase>emptyList(), "BILLING_UNAVAILABLE");
            return;
        }
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            callback.onResult(purchases, "");
                        } else {
                            callback.onResult(Collections.<Purchase>emptyList(), "BILLING_UNAVAILABLE");
                        }
                    }
                }
        );
    }

    private void notifyReady(boolean available, String errorCode) {
        for (Listener listener : listeners) {
            listener.onBillingReady(available, errorCode);
        }
    }

    private void notifyPurchases(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // An OK update with a null list matches neither of the first two branches, so it is only
        // logged as a failure.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Listener listener : listeners) {
                listener.onPurchasesObserved(purchases);
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The cancellation is passed on as an empty purchase list, so listeners still get a
            // call.
            SdkLogger.i("billing flow canceled by user");
            for (Listener listener : listeners) {
                listener.onPurchasesObserved(Collections.<Purchase>emptyList());
            }
        } else {
            // Other error codes reach no listener.
            SdkLogger.w("purchases updated failed: " + code);
        }
    }

    private void notifyOperation(String purchaseToken, boolean consume, int responseCode, boolean success) {
        for (Listener listener : listeners) {
            listener.onPurchaseOperationResult(purchaseToken, consume, responseCode, success);
        }
    }
}
