// Stand-in for com.PinkiePie (not served here): DianePie() stands where an ad would load; no ad service here, so it does nothing.
package com;

public final class PinkiePie {
    private PinkiePie() {}

    public static void DianePie() {}
}
