// Stand-in for ExoPlayer 2.x's TrackGroup (not served here): the stand-in player finds no tracks, so no group is ever made.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroup {
    public final int length = 0;

    private TrackGroup() {}

    public Format getFormat(int index) { throw new IndexOutOfBoundsException("track " + index); }
}
