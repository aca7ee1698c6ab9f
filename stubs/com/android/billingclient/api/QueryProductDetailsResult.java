// Stand-in for Google Play Billing's QueryProductDetailsResult (the real library is not on Maven Central).
// Unfetched products are listed by product id.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetails;
    private final List<String> unfetchedProducts;

    QueryProductDetailsResult(List<ProductDetails> productDetails, List<String> unfetchedProducts) {
        this.productDetails = productDetails;
        this.unfetchedProducts = unfetchedProducts;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetails;
    }

    public List<String> getUnfetchedProductList() {
        return unfetchedProducts;
    }
}
