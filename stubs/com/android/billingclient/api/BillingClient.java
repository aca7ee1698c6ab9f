// Stand-in for Google Play Billing's BillingClient (the real library is not on Maven Central).
// Talks to StandInPlayStore; every answer arrives later on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pending;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams pending) {
            this.pending = pending;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            }
            if (pending == null || !pending.oneTimeProducts) {
                throw new IllegalArgumentException("pending purchases for one-time products must be enabled");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Setup always succeeds on the next main-thread turn, and onBillingServiceDisconnected is
        // never called, unlike Play Billing, where connecting can fail or drop.
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener responseListener) {
        main.post(() -> {
            List<ProductDetails> found = new ArrayList<ProductDetails>();
            List<String> unfetched = new ArrayList<String>();
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails details = ProductType.INAPP.equals(product.productType)
                        ? StandInPlayStore.product(product.productId) : null;
                if (details != null) {
                    found.add(details);
                } else {
                    unfetched.add(product.productId);
                }
            }
            responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                    new QueryProductDetailsResult(found, unfetched));
        });
    }

    /** Answers OK at once; the outcome reaches the PurchasesUpdatedListener later. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "billing client not connected");
        }
        if (activity == null || params.productDetailsParams.size() != 1
                || params.productDetailsParams.get(0).productDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "one product and an activity are required");
        }
        final String productId = params.productDetailsParams.get(0).productDetails.getProductId();
        main.post(() -> {
            // No purchase screen is shown: the store decides at once, and a null purchase is
            // reported as user-canceled with a null purchase list.
            Purchase purchase = StandInPlayStore.buy(productId);
            if (purchase == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "user canceled"), null);
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        main.post(() -> responseListener.onConsumeResponse(settle(params.purchaseToken), params.purchaseToken));
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener responseListener) {
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(settle(params.purchaseToken)));
    }

    private static BillingResult settle(String purchaseToken) {
        return StandInPlayStore.settle(purchaseToken)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "no paid unsettled purchase with this token");
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""),
                ProductType.INAPP.equals(params.productType)
                        ? StandInPlayStore.unsettled() : Collections.<Purchase>emptyList()));
    }
}
