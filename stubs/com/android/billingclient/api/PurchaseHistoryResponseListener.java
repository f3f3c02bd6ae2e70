// Stand-in for the store billing library's PurchaseHistoryResponseListener (com.android.billingclient.api).
package com.android.billingclient.api;

/** Answer to a purchase history query. */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, java.util.List<PurchaseHistoryRecord> records);
}
