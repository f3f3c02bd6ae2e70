// Stand-in for the store billing library's ConsumeResponseListener (com.android.billingclient.api).
package com.android.billingclient.api;

/** Answer to a consume request. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
