// Stand-in for ExoPlayer 2.x's HttpMediaDrmCallback (not served here): no licence is ever requested, so it keeps nothing it is given.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

public class HttpMediaDrmCallback {
    public HttpMediaDrmCallback(String licenseUrl, HttpDataSource.Factory dataSourceFactory) {}

    public void setKeyRequestProperty(String name, String value) {}
}
