// Stand-in for ExoPlayer 2.x's TrackSelection (not served here): the formats selected from one track group.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public interface TrackSelection {
    Format getFormat(int index);

    interface Factory {
    }
}
