// Stand-in for the store billing library's PurchasesUpdatedListener (com.android.billingclient.api).
package com.android.billingclient.api;

/** Told the outcome of a billing flow; purchases is null unless something was bought. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
