// Stand-in for ExoPlayer 2.x's DashMediaSource (not served here): its factory makes a source of the Uri.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource {
    private DashMediaSource() {}

    public static final class Factory {
        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {}

        public MediaSource createMediaSource(Uri uri) { return new MediaSource(uri); }
    }
}
