// Stand-in for the Play Billing client 1.x's BillingFlowParams (not served here): the sku and type to buy.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private final String sku, type;

    private BillingFlowParams(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String sku, type;

        public Builder setSku(String sku) { this.sku = sku; return this; }

        public Builder setType(String type) { this.type = type; return this; }

        public BillingFlowParams build() { return new BillingFlowParams(sku, type); }
    }
}
