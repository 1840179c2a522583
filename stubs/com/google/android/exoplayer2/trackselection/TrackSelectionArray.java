// Stand-in for ExoPlayer 2.x's TrackSelectionArray (not served here): the stand-in player reports no track changes, so none is ever made.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    public final int length = 0;

    private TrackSelectionArray() {}

    public TrackSelection get(int index) { throw new IndexOutOfBoundsException("renderer " + index); }
}
