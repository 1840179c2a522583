// Stand-in for the Play Billing client 1.x's SkuDetails (not served here): a product's sku and price.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku, price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() { return sku; }

    public String getPrice() { return price; }
}
