// Stand-in for the store billing library's PurchasesResponseListener (com.android.billingclient.api).
package com.android.billingclient.api;

/** Answer to a query of the purchases owned now. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
