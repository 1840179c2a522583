// Stand-in for ExoPlayer 2.x's MappingTrackSelector (not served here): no tracks are mapped; every renderer's groups are EMPTY.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector {
    private MappedTrackInfo currentMappedTrackInfo;

    /** Null until the player's source is ready. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() { return currentMappedTrackInfo; }

    /** Set by the stand-in player when its source is ready, and cleared when it is reset. */
    public final void setCurrentMappedTrackInfo(MappedTrackInfo info) { currentMappedTrackInfo = info; }

    public static final class MappedTrackInfo {
        /** The number of renderers. */
        public final int length;

        public MappedTrackInfo(int rendererCount) { length = rendererCount; }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            if (rendererIndex < 0 || rendererIndex >= length) throw new IndexOutOfBoundsException("renderer " + rendererIndex);
            return TrackGroupArray.EMPTY;
        }

        /** No renderer has a track group, so no group index is valid. */
        public int getTrackSupport(int rendererIndex, int groupIndex, int trackIndex) {
            throw new IndexOutOfBoundsException("group " + groupIndex);
        }

        public int getAdaptiveSupport(int rendererIndex, int groupIndex, boolean includeCapabilitiesExceededTracks) {
            throw new IndexOutOfBoundsException("group " + groupIndex);
        }
    }
}
