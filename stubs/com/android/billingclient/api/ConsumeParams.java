// Stand-in for the store billing library's ConsumeParams (com.android.billingclient.api).
package com.android.billingclient.api;

/** The purchase to consume. */
public final class ConsumeParams {
    private final String purchaseToken;

    private ConsumeParams(String purchaseToken) { this.purchaseToken = purchaseToken; }

    public String getPurchaseToken() { return purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; return this; }

        public ConsumeParams build() {
            if (purchaseToken == null) throw new IllegalArgumentException("purchaseToken must be set");
            return new ConsumeParams(purchaseToken);
        }
    }
}
