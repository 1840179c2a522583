// Stand-in for Google Mobile Ads' AdRequest (not served here): no ad is ever loaded, so it keeps nothing it is given.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public Builder addTestDevice(String deviceId) { return this; }

        public AdRequest build() { return new AdRequest(); }
    }
}
