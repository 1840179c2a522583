// Stand-in for Google Mobile Ads' AdSize (not served here): a banner's size; no ad is ever drawn at it.
package com.google.android.gms.ads;

public final class AdSize {
    public AdSize(int width, int height) {}
}
