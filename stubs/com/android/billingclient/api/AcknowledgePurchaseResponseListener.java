// Stand-in for the store billing library's AcknowledgePurchaseResponseListener (com.android.billingclient.api).
package com.android.billingclient.api;

/** Answer to an acknowledge request. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
