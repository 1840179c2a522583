// Stand-in for the ExoPlayer cast extension's SessionAvailabilityListener (not served here).
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
