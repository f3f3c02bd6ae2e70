// Stand-in for the store billing library's InAppMessageResult (com.android.billingclient.api).
package com.android.billingclient.api;

/** What came of showing in-app messages; the purchase token is set when a subscription changed. */
public final class InAppMessageResult {
    private final int responseCode;
    private final String purchaseToken;

    public InAppMessageResult(int responseCode, String purchaseToken) {
        this.responseCode = responseCode;
        this.purchaseToken = purchaseToken;
    }

    public int getResponseCode() { return responseCode; }

    public String getPurchaseToken() { return purchaseToken; }

    /** Response codes of an in-app message request. */
    public static final class InAppMessageResponseCode {
        public static final int NO_ACTION_NEEDED = 0;
        public static final int SUBSCRIPTION_STATUS_UPDATED = 1;

        private InAppMessageResponseCode() {}
    }
}
