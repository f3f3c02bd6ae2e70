// Stand-in for the store billing library's QueryPurchaseHistoryParams (com.android.billingclient.api).
package com.android.billingclient.api;

/** Which kind of purchase history to query. */
public final class QueryPurchaseHistoryParams {
    private final String productType;

    private QueryPurchaseHistoryParams(String productType) { this.productType = productType; }

    public String getProductType() { return productType; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) { this.productType = productType; return this; }

        public QueryPurchaseHistoryParams build() {
            if (productType == null) throw new IllegalArgumentException("productType must be set");
            return new QueryPurchaseHistoryParams(productType);
        }
    }
}
