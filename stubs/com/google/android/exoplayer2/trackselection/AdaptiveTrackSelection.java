// Stand-in for ExoPlayer 2.x's AdaptiveTrackSelection (not served here): only its factory is used, as a marker.
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {}

    public static final class Factory implements TrackSelection.Factory {
    }
}
