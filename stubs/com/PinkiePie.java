// Stand-in for com.PinkiePie (not served here), whose DianePie() stands where the app would load an ad: there is
// no ad service here, so it does nothing.
package com;

public final class PinkiePie {
    private PinkiePie() {}

    public static void DianePie() {}
}
