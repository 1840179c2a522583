/*
 * Holds the store SKU id strings for the app's purchasable features. It also maps the preference
 * keys used in settings onto those ids. getSkuList supplies every id, for example when querying
 * product details.
 */
package com.dalbefen.nxplayer.purchase;

import java.util.ArrayList;
import java.util.List;

public class BillingUtils {
    public final static String SKUAudioEffect            = "nxplayer.audioeffect";
    public final static String SKUCastAndSharing         = "nxplayer.castandsharing";
    public final static String SKUADFree                 = "nxplayer.adfree";
    public final static String SKUCaptionStyle           = "nxplayer.captionstyle";
    public final static String SKUVideoExtension         = "nxplayer.videoplayerextension";
    public final static String SKUUnLockFeatures         = "nxplayer.unlockfeatures";

    /**
     * Compares keys exactly with the literal on the left, so a null key falls through to null.
     * SKUCaptionStyle has no key here and is never returned.
     */
    static String getSkuId(String preferenceKey) {
        if ("billing.adfree".equals(preferenceKey))
            return BillingUtils.SKUADFree;

        if ("billing.unlockfeatures".equals(preferenceKey))
            return BillingUtils.SKUUnLockFeatures;

        if ("billing.audioeffect".equals(preferenceKey))
            return BillingUtils.SKUAudioEffect;

        if ("billing.videoplayerexension".equals(preferenceKey))
            return BillingUtils.SKUVideoExtension;

        if ("billing.castandsharingextension".equals(preferenceKey))
            return BillingUtils.SKUCastAndSharing;

        return null;
    }

    /**
     * Builds a new mutable list on every call, holding all six ids in a fixed order.
     */
    static List<String> getSkuList() {
        List<String> skuList = new ArrayList<>();
        skuList.add(BillingUtils.SKUADFree);
        skuList.add(BillingUtils.SKUCastAndSharing);

        skuList.add(BillingUtils.SKUUnLockFeatures);
        skuList.add(BillingUtils.SKUAudioEffect);
        skuList.add(BillingUtils.SKUVideoExtension);

        skuList.add(BillingUtils.SKUCaptionStyle);
        return skuList;
    }
}
