// Stand-in for the store billing library's ProductDetailsResponseListener (com.android.billingclient.api).
package com.android.billingclient.api;

/** Answer to a product details query. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, java.util.List<ProductDetails> productDetailsList);
}
