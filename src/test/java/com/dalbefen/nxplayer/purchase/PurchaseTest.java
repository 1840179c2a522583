/*
 * Robolectric tests of the purchase screen and of the ad banner. They run against a BillingClient
 * that offers test hooks to reset the store, add a product with a price and record a purchase.
 * Unlock state lives in preference flags such as "billing.adfree", which are written through
 * PreferencesHandler and read through FeatureLock. Each test builds fresh activities and checks
 * the list rows, flags and banner views after idling the main looper.
 */
package com.dalbefen.nxplayer.purchase;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.codecinfo.CodecInfoActivity;
import com.dalbefen.nxplayer.common.FeatureLock;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Runs before every test so each one starts from the state BillingClient.testReset leaves, not
     * from products or purchases recorded earlier.
     */
    @Before
    public void resetStore() {
        BillingClient.testReset();
    }

    /**
     * Builds a new view from the adapter on each call instead of reading the one on screen, so a
     * row must be fetched again to see any state change.
     */
    private static View row(PurchaseActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.pc_listView);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void trialUnlocksItsFeatureAndPurchaseEndsUnpaid() {
        // Only the unlock-all product gets a price. Its row is expected to show "$2.99" from the
        // store.
        BillingClient.testAddProduct(BillingUtils.SKUUnLockFeatures, "$2.99");
        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        shadowOf(getMainLooper()).idle();
        // The list is expected to hold three rows, with unlock-all at position 0.
        assertEquals(3, ((ListView) activity.findViewById(R.id.pc_listView)).getAdapter().getCount());

        View unlockAll = row(activity, 0);
        assertEquals(View.GONE, unlockAll.findViewById(R.id.checkbox_trial).getVisibility());
        assertEquals("$2.99", ((TextView) unlockAll.findViewById(R.id.text_price)).getText().toString());
        Button pay = (Button) unlockAll.findViewById(R.id.button_billing);
        assertTrue(pay.isEnabled());
        // Clicking pay through the test store is expected to end without a purchase, so the
        // ad-free flag stays locked.
        pay.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(FeatureLock.isLocked(activity, "billing.adfree"));

        // Row 1's trial starts unchecked and usable; clicking it unlocks only the ad-free feature,
        // and the cast and sharing flag stays locked.
        CheckBox trial = (CheckBox) row(activity, 1).findViewById(R.id.checkbox_trial);
        assertTrue(trial.isEnabled() && !trial.isChecked());
        trial.performClick();
        assertFalse(FeatureLock.isLocked(activity, "billing.adfree"));
        assertTrue(FeatureLock.isLocked(activity, "billing.castandsharingextension"));
        // Fetched again because row builds a fresh view. The trial is now checked and disabled, so
        // it can be taken only once.
        trial = (CheckBox) row(activity, 1).findViewById(R.id.checkbox_trial);
        assertTrue(trial.isChecked() && !trial.isEnabled());
    }

    @Test
    public void storePurchasesSetAndClearTheFlags() {
        // The flag is set before the activity starts, to prove that syncing with an empty store
        // clears it.
        PreferencesHandler.putBoolean(org.robolectric.RuntimeEnvironment.getApplication(), "billing.castandsharingextension", true);
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        PurchaseActivity activity = controller.get();
        // The store holds no purchase: the flag is dropped
        assertFalse(FeatureLock.isPurchased(activity, "billing.castandsharingextension"));

        BillingClient.testRecordPurchase(BillingUtils.SKUADFree);
        // Pausing and resuming is what makes the activity read the store again here. The recorded
        // purchase then sets the flag, and row 0's button reads "purchased".
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(FeatureLock.isPurchased(activity, "billing.castandsharingextension"));
        assertEquals(activity.getString(R.string.purchased), ((Button) row(activity, 0).findViewById(R.id.button_billing)).getText().toString());
    }

    @Test
    public void bannerShowsWhileAdsAreLockedAndTheNoticeHides() throws Exception {
        CodecInfoActivity activity = Robolectric.setupActivity(CodecInfoActivity.class);
        // getDeclaredField sees only fields declared on AdView itself, not on its superclasses,
        // and throws NoSuchFieldException otherwise. Calling the listener's onAdLoaded stands in
        // for an ad arriving.
        Field listener = AdView.class.getDeclaredField("adListener");
        listener.setAccessible(true);
        ((AdListener) listener.get(activity.findViewById(R.id.ad_view))).onAdLoaded();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_notify_layout).getVisibility());

        // Closing the notice asks for confirmation; only the positive button hides the notice
        // layout.
        activity.findViewById(R.id.ad_closebutton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_notify_layout).getVisibility());

        // With the ad-free flag set, a new activity attaches no listener to its AdView and hides
        // the whole ad layout.
        PreferencesHandler.putBoolean(activity, "billing.adfree", true);
        CodecInfoActivity adFree = Robolectric.setupActivity(CodecInfoActivity.class);
        assertNull(listener.get(adFree.findViewById(R.id.ad_view)));
        assertEquals(View.GONE, adFree.findViewById(R.id.ad_layout).getVisibility());
    }
}
