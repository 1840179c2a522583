// Stand-in for ExoPlayer 2.x's ExtractorMediaSource (not served here): its factory makes a source of the Uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource {
    private ExtractorMediaSource() {}

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {}

        public MediaSource createMediaSource(Uri uri) { return new MediaSource(uri); }
    }
}
