// Stand-in for ExoPlayer 2.x's DefaultDataSourceFactory (not served here): the stand-in player reads no data through it.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter, DataSource.Factory baseFactory) {}
}
