/*
 * A plain holder with no Gson annotations, filled through the full constructor or the setters. All
 * five values are kept as strings, and nothing is checked or converted, so a caller that needs a
 * number must parse price itself.
 */
package com.dalvivex.sdk.platform.entity;

/**
 * Store price of one product: {@code price} is the amount in hundredths of the currency unit,
 * {@code rawPrice} the store's formatted text.
 */
public class ProductPriceEntity {
    private String productId;
    private String price;
    private String rawPrice;
    private String currencyCode;
    private String currencySymbol;

    /**
     * Leaves every field null until the setters run.
     */
    public ProductPriceEntity() {
    }

    /**
     * The order is id, price, formatted text, currency code, then symbol. All five are String, so
     * swapping two of them still compiles without any warning.
     */
    public ProductPriceEntity(String productId, String price, String rawPrice, String currencyCode, String currencySymbol) {
        this.productId = productId;
        // By the class rule, an amount of 4.99 in its currency is held as "499", while rawPrice
        // keeps the store's own text for display.
        this.price = price;
        this.rawPrice = rawPrice;
        this.currencyCode = currencyCode;
        this.currencySymbol = currencySymbol;
    }

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getRawPrice() { return rawPrice; }
    public void setRawPrice(String rawPrice) { this.rawPrice = rawPrice; }
    public String getCurrencyCode() { return currencyCode; }
    public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
    public String getCurrencySymbol() { return currencySymbol; }
    public void setCurrencySymbol(String currencySymbol) { this.currencySymbol = currencySymbol; }

    @Override
    public String toString() {
        return "ProductPriceEntity(productId=" + productId + ", price=" + price + ", rawPrice=" + rawPrice
                + ", currencyCode=" + currencyCode + ", currencySymbol=" + currencySymbol + ")";
    }
}
