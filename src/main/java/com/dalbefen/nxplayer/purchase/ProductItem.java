/*
 * Describes one entry in the purchase screen: its type, name, icon, description, price and linked
 * preference key. It also records whether the entry is purchasable, has a free trial, or has a
 * parent and child entries.
 */
package com.dalbefen.nxplayer.purchase;

public class ProductItem {
    /**
     * Type codes stored in mType; the factory below always uses TYPE_BILLING.
     */
    public static int TYPE_BILLING    = 0;
    public static int TYPE_FREETRIAL  = 1;

    int         mType;
    String      mName;
    int         mOverviewIconRes;
    String      mDesc;
    boolean     mHasChildren;
    boolean     mPurchasable;
    boolean     mTriable;
    ProductItem mParent;
    /**
     * Empty until a price is assigned from outside this class.
     */
    String      mPrice = "";
    String      mPreferenceFeatureId;
    boolean     mShowChildren = true;

    private ProductItem(int type, String name, String desc, int iconRes, String preferenceKey, boolean hasChildren, boolean triable /* Has free trial */, ProductItem parent, boolean purchasable) {
        mType = type;
        mName = name;
        mOverviewIconRes = iconRes;
        mPreferenceFeatureId = preferenceKey;
        mDesc = desc;
        mHasChildren = hasChildren;
        mParent = parent;
        mPurchasable = purchasable;
        mTriable = triable;
    }

    /**
     * Takes iconRes before desc, while the constructor takes desc before iconRes, so the factory
     * swaps them when it forwards the arguments.
     */
    static public ProductItem createBillingItem(String name, int iconRes, String desc, String preferenceKey, boolean hasChildren, boolean triable, ProductItem parent, boolean purchasable) {
        return new ProductItem(TYPE_BILLING, name, desc, iconRes, preferenceKey, hasChildren, triable, parent, purchasable);
    }
}
