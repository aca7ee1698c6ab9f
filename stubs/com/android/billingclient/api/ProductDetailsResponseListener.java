// Stand-in for Google Play Billing's ProductDetailsResponseListener (the real library is not on Maven Central).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
