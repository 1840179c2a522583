// Stand-in for ExoPlayer 2.x's MediaSource (not served here): carries the media's Uri to the stand-in player.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class MediaSource {
    private final Uri uri;

    public MediaSource(Uri uri) { this.uri = uri; }

    public Uri getUri() { return uri; }
}
