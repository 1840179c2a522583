// Stand-in for ExoPlayer 2.x's DefaultDataSourceFactory (not served here): carries what it is given.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final DefaultBandwidthMeter bandwidthMeter;
    private final DataSource.Factory baseFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter, DataSource.Factory baseFactory) {
        this.context = context;
        this.bandwidthMeter = bandwidthMeter;
        this.baseFactory = baseFactory;
    }
}
