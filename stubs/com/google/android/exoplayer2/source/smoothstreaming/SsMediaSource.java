// Stand-in for ExoPlayer 2.x's SsMediaSource (not served here): its factory makes a source of the Uri.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource {
    private SsMediaSource() {}

    public static final class Factory {
        public Factory(DefaultSsChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {}

        public MediaSource createMediaSource(Uri uri) { return new MediaSource(uri); }
    }
}
