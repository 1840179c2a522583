/*
 * Wraps the Play Billing client for one activity. The constructor builds the client with this
 * object as its purchase listener and connects; on success it tells the listener that setup has
 * finished and reports the owned purchases. Every request goes through executeServiceRequest,
 * which runs it at once when the client is ready, or reconnects first and runs it only if the
 * connection succeeds. Results of a purchase flow and of queryPurchases both reach the
 * BillingUpdatesListener. destroy ends the connection and clears the client, after which every
 * request does nothing.
 */
package com.dalbefen.nxplayer.purchase;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Talks to the store's billing client: connects, looks up products and owned purchases, starts a
 * purchase flow, and reports to a BillingUpdatesListener. Requests made while disconnected
 * connect first.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * The response code before the client has connected.
     */
    private static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * onPurchasesUpdated receives both the purchases from a finished flow and the full owned list
     * from queryPurchases.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int code);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mListener;
    private BillingClient mBillingClient;
    /**
     * The last setup result; it is BILLING_MANAGER_NOT_INITIALIZED before the first connection
     * finishes and again after a disconnect.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();

        // This runs only if setup succeeds. On failure the listener never hears that setup
        // finished, and the failing code can be read through getBillingClientResponseCode.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mListener.onBillingClientSetupFinished();
                queryPurchases();
            }
        });
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Stored for every outcome, so callers can tell a failed setup apart from one that
                // has not finished yet.
                mBillingClientResponseCode = responseCode;
                // The null check covers destroy having run while the connection was pending; the
                // queued request is then dropped.
                if (responseCode == BillingClient.BillingResponse.OK && mBillingClient != null)
                    executeOnSuccess.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; the next executeServiceRequest starts a new connection
                // because the client is not ready.
                mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
            }
        });
    }

    /**
     * A null client means destroy has run, so the request is dropped without notice.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient == null)
            return;
        if (mBillingClient.isReady())
            runnable.run();
        else
            startServiceConnection(runnable);
    }

    public void destroy() {
        if (mBillingClient != null && mBillingClient.isReady())
            mBillingClient.endConnection();
        // Cleared even when the client was not ready, so later requests and late setup callbacks
        // do nothing.
        mBillingClient = null;
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    public void initiatePurchaseFlow(final String skuId, final String billingType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The outcome of the flow arrives through onPurchasesUpdated, not as a return
                // value here.
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
                mBillingClient.launchBillingFlow(mActivity, params);
            }
        });
    }

    /**
     * A cancelled or failed flow changes nothing; a completed one reports the new purchases.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A null list is ignored even with OK, so the listener only ever receives a non-null list
        // from here.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null)
            mListener.onPurchasesUpdated(purchases);
    }

    /**
     * Reports every owned in-app product, none included, so that the listener can clear
     * what the store no longer holds.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Only in-app products are queried, so subscriptions are never reported by this
                // method.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // On a failed query the listener is not called, so it keeps its previous state
                // instead of clearing purchases.
                if (result.getResponseCode() == BillingClient.BillingResponse.OK)
                    mListener.onPurchasesUpdated(result.getPurchasesList());
            }
        });
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                // The result goes straight to the caller's listener, not to the
                // BillingUpdatesListener.
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }
}
