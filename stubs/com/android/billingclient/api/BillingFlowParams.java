// Stand-in for the Play Billing client 1.x's BillingFlowParams (not served here): every stand-in purchase flow ends unpaid, whatever it is given.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private BillingFlowParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setSku(String sku) { return this; }

        public Builder setType(String type) { return this; }

        public BillingFlowParams build() { return new BillingFlowParams(); }
    }
}
