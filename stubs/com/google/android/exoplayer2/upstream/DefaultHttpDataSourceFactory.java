// Stand-in for ExoPlayer 2.x's DefaultHttpDataSourceFactory (not served here): the stand-in player reads no data through it.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {}
}
