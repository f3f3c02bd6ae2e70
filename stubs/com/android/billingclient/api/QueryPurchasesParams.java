// Stand-in for the store billing library's QueryPurchasesParams (com.android.billingclient.api).
package com.android.billingclient.api;

/** Which kind of owned purchases to query. */
public final class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) { this.productType = productType; }

    public String getProductType() { return productType; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) { this.productType = productType; return this; }

        public QueryPurchasesParams build() {
            if (productType == null) throw new IllegalArgumentException("productType must be set");
            return new QueryPurchasesParams(productType);
        }
    }
}
