// Stand-in for the Play Billing client 1.x's BillingClient (not served here): a store that answers unpaid (see below).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects at once; SKU queries find only products a test registered (none otherwise), purchase queries only
 * purchases a test recorded; every purchase flow ends with USER_CANCELED and no purchase. Answers come on the
 * main Looper.
 */
public final class BillingClient {
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, String> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /** For tests only: lists an in-app product with its price in the store's catalogue. */
    public static void testAddProduct(String sku, String price) { products.put(sku, price); }

    /** For tests only: records that the user owns the in-app product sku. */
    public static void testRecordPurchase(String sku) { purchases.add(new Purchase(sku)); }

    /** For tests only: empties the catalogue and the purchases. */
    public static void testReset() {
        products.clear();
        purchases.clear();
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() { ready = false; }

    public boolean isReady() { return ready; }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        if (SkuType.INAPP.equals(params.type)) {
            for (String sku : params.skus) {
                if (products.containsKey(sku)) found.add(new SkuDetails(sku, products.get(sku)));
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK,
                SkuType.INAPP.equals(skuType) ? new ArrayList<>(purchases) : new ArrayList<Purchase>());
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() { return new BillingClient(listener); }
    }
}
