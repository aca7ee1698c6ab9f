// Stand-in for the Google Play store behind the billing stand-in: the one-time products a store
// console would hold and the purchases of the device's account not yet consumed or acknowledged.
// Only tests and the example fill it. By default a purchase flow ends as the buyer canceling;
// only payNextPurchase() / makeNextPurchasePending() let the next flow end otherwise.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class StandInPlayStore {
    private static final Map<String, ProductDetails> products = new LinkedHashMap<String, ProductDetails>();
    private static final List<Purchase> unsettled = new ArrayList<Purchase>();
    /** Purchase state the next flow ends in; 0 means the buyer cancels. */
    private static int nextPurchaseState;

    private StandInPlayStore() {
    }

    /** Adds (or replaces) a one-time product; its price is shown formatted for the device locale. */
    public static synchronized void addProduct(String productId, long priceMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        products.put(productId, new ProductDetails(productId, format.format(priceMicros / 1_000_000.0)));
    }

    /** The next purchase flow ends paid (PURCHASED). */
    public static synchronized void payNextPurchase() {
        nextPurchaseState = Purchase.PurchaseState.PURCHASED;
    }

    /** The next purchase flow ends with the payment still pending (PENDING). */
    public static synchronized void makeNextPurchasePending() {
        nextPurchaseState = Purchase.PurchaseState.PENDING;
    }

    /** Empties the store: no products, no purchases, next flow canceled. */
    public static synchronized void reset() {
        products.clear();
        unsettled.clear();
        nextPurchaseState = 0;
    }

    static synchronized ProductDetails product(String productId) {
        return products.get(productId);
    }

    /** Ends one purchase flow: null when the buyer cancels, else a new purchase with fresh ids. */
    static synchronized Purchase buy(String productId) {
        int state = nextPurchaseState;
        nextPurchaseState = 0;
        if (state == 0) {
            return null;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        String orderId = String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
        Purchase purchase = new Purchase(productId, state, UUID.randomUUID().toString(), orderId);
        unsettled.add(purchase);
        return purchase;
    }

    static synchronized List<Purchase> unsettled() {
        return new ArrayList<Purchase>(unsettled);
    }

    /** Consumes or acknowledges a paid purchase; false when no paid unsettled purchase has the token. */
    static synchronized boolean settle(String purchaseToken) {
        for (Iterator<Purchase> it = unsettled.iterator(); it.hasNext(); ) {
            Purchase purchase = it.next();
            if (purchase.getPurchaseToken().equals(purchaseToken)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                it.remove();
                return true;
            }
        }
        return false;
    }
}
